/*
 * Holds one ICE server entry for transport creation. username and credential may be null.
 */
package io.evbenor.core.network.models

data class IceServerData(val url: String, val username: String?, val credential: String?)
