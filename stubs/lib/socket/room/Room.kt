// Stand-in for the socket service's protobuf messages of the room service: @Serializable classes
// over kotlinx-serialization-protobuf, each with an ADAPTER that encodes and decodes.
@file:OptIn(ExperimentalSerializationApi::class)

package socket.room

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoBuf
import kotlinx.serialization.protobuf.ProtoNumber

/** Encodes and decodes one message type to and from protobuf bytes. */
open class ProtoAdapter<T>(private val serializer: () -> KSerializer<T>) {
    fun encode(message: T): ByteArray = ProtoBuf.encodeToByteArray(serializer(), message)
    fun decode(bytes: ByteArray): T = ProtoBuf.decodeFromByteArray(serializer(), bytes)
}

@Serializable
data class Peer(
    @ProtoNumber(1) val peerId: String = "",
    @ProtoNumber(2) val userId: String = "",
    @ProtoNumber(3) val displayName: String = "",
) {
    companion object ADAPTER : ProtoAdapter<Peer>({ Peer.serializer() })
}

@Serializable
data class JoinRoomRequest(
    @ProtoNumber(1) val peer: Peer? = null,
    @ProtoNumber(2) val room_uuid: String = "",
) {
    companion object ADAPTER : ProtoAdapter<JoinRoomRequest>({ JoinRoomRequest.serializer() })
}
