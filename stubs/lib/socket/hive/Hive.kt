// Stand-in for the socket service's protobuf messages of hive meetings (hive room join, producers of
// the hive media server): @Serializable classes over kotlinx-serialization-protobuf, each with an
// ADAPTER that encodes and decodes.
@file:OptIn(ExperimentalSerializationApi::class)

package socket.hive

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber
import socket.room.Peer
import socket.room.ProtoAdapter

/** The answer to a hive room join: the peers already in the room. */
@Serializable
data class HiveRoomJoined(@ProtoNumber(1) val peers: List<Peer> = emptyList()) {
    companion object ADAPTER : ProtoAdapter<HiveRoomJoined>({ HiveRoomJoined.serializer() })
}

@Serializable
data class ProduceRequest(
    @ProtoNumber(1) val kind: String = "",
    @ProtoNumber(2) val screenShare: Boolean = false,
    @ProtoNumber(3) val paused: Boolean = false,
) {
    companion object ADAPTER : ProtoAdapter<ProduceRequest>({ ProduceRequest.serializer() })
}

/** Names one producer: the answer to a produce, a pause, resume or close, or a disconnect push. */
@Serializable
data class ProducerMessage(@ProtoNumber(1) val producerId: String = "") {
    companion object ADAPTER : ProtoAdapter<ProducerMessage>({ ProducerMessage.serializer() })
}
