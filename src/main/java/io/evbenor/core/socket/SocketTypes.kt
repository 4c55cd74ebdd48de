/*
 * Connection states and two listener contracts of the room-node socket: connection events arrive
 * through a plain callback, and parsed inbound messages through a suspend one, so message handlers
 * may suspend.
 */
package io.evbenor.core.socket

import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent

/** Connection events of the room-node socket. */
sealed class SocketConnectionEvent {
    object Connecting : SocketConnectionEvent()

    object Connected : SocketConnectionEvent()

    object ConnectionFailed : SocketConnectionEvent()

    /** [reason] is the socket.io client's, e.g. "io client disconnect" after [IRoomNodeSocketService.disconnect]. */
    class Disconnected(val reason: String?) : SocketConnectionEvent()
}

interface SocketConnectionEventListener {
    fun onConnectionEvent(event: SocketConnectionEvent)
}

interface SocketMessageEventListener {
    suspend fun onMessageEvent(event: InboundMeetingEvent)
}
