// Stand-in for the socket-service client library's connection states: connecting, connected,
// failed, and disconnected with a close code.
package io.evbenor.sockrates.client

sealed class WebSocketConnectionState {
    data object Connecting : WebSocketConnectionState()
    data object Connected : WebSocketConnectionState()
    data object ConnectFailed : WebSocketConnectionState()
    data class Disconnected(val code: Int) : WebSocketConnectionState()
}
