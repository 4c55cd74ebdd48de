// Stand-in for the socket service's protobuf messages of chat meetings (the room's peers, the
// meeting's chat channels): @Serializable classes, each answer with an ADAPTER.
@file:OptIn(ExperimentalSerializationApi::class)

package socket.chat

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber
import socket.room.Peer
import socket.room.ProtoAdapter

@Serializable
data class RoomPeersResponse(@ProtoNumber(1) val peers: List<Peer> = emptyList()) {
    companion object ADAPTER : ProtoAdapter<RoomPeersResponse>({ RoomPeersResponse.serializer() })
}

@Serializable
data class ChatChannel(@ProtoNumber(1) val id: String = "", @ProtoNumber(2) val displayName: String = "")

@Serializable
data class ChatChannelsResponse(@ProtoNumber(1) val channels: List<ChatChannel> = emptyList()) {
    companion object ADAPTER : ProtoAdapter<ChatChannelsResponse>({ ChatChannelsResponse.serializer() })
}
