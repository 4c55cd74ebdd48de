/*
 * Carries events between the controllers. An implementer overrides only what it needs, as
 * RoomNodeController does for waitlist acceptance, media disconnect and reconnect.
 */
package io.evbenor.core.events

import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel

/** Events the controllers send each other; every member is a no-op unless overridden. */
interface InternalEvents {
    fun onRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {}

    fun onWaitlistEntryAccepted() {}

    fun onWaitlistEntryRejected() {}

    fun disconnectMedia() {}

    fun onOldSocketReconnected() {}

    fun onNewSocketReconnected() {}

    fun onReconnectStarted() {}
}
