/*
 * Lets an app follow the meeting-room connection: connecting, connected or failed, disconnected,
 * reconnecting and reconnected.
 */
package io.evbenor.core.listeners

/** Connection state of the meeting room; every member is a no-op unless overridden. */
interface DyteConnectionEventListener {
    fun onConnectingToMeetingRoom() {}

    fun onConnectedToMeetingRoom() {}

    fun onMeetingRoomConnectionFailed() {}

    fun onDisconnectedFromMeetingRoom() {}

    fun onReconnectingToMeetingRoom() {}

    fun onReconnectedToMeetingRoom() {}
}
