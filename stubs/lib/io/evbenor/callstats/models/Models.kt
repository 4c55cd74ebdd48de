// Stand-in for the call-statistics service client's settings: the environment and the peer it
// reports for.
package io.evbenor.callstats.models

enum class Environment { PRODUCTION, STAGING }

data class AuthPayload(val peerId: String)
