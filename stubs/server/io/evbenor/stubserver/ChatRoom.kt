// Stand-in for the meeting backend's chat side: each meeting's chat channels, and the peers of its
// socket-service room, both answered over the socket service.
package io.evbenor.stubserver

import io.evbenor.core.chat.ChatEvents
import socket.chat.ChatChannel
import socket.chat.ChatChannelsResponse
import socket.chat.RoomPeersResponse
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

private val channelsByMeeting = ConcurrentHashMap<StubServer.Meeting, MutableList<ChatChannel>>()

/** The meeting's chat channels; a test may add to them. */
val StubServer.Meeting.chatChannels: MutableList<ChatChannel>
    get() = channelsByMeeting.getOrPut(this) { CopyOnWriteArrayList() }

internal fun StubServer.installChatRoom() {
    socketServiceHandlers[ChatEvents.GET_ROOM_PEERS] = { request ->
        RoomPeersResponse.ADAPTER.encode(RoomPeersResponse(request.participant.meeting.joinedPeers.toList()))
    }
    socketServiceHandlers[ChatEvents.GET_CHAT_CHANNELS] = { request ->
        ChatChannelsResponse.ADAPTER.encode(ChatChannelsResponse(request.participant.meeting.chatChannels.toList()))
    }
}
