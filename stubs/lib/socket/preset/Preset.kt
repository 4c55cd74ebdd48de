// Stand-in for the socket service's protobuf messages of the preset service: @Serializable classes
// over kotlinx-serialization-protobuf; the response has an ADAPTER that encodes and decodes.
@file:OptIn(ExperimentalSerializationApi::class)

package socket.preset

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber
import socket.room.ProtoAdapter

@Serializable
data class PublicChatPatch(
    @ProtoNumber(1) val can_send: Boolean? = null,
    @ProtoNumber(2) val text: Boolean? = null,
    @ProtoNumber(3) val files: Boolean? = null,
)

@Serializable
data class ChatPatch(@ProtoNumber(1) @SerialName("public") val public_: PublicChatPatch? = null)

@Serializable
data class PresetPatch(@ProtoNumber(1) val chat: ChatPatch? = null)

@Serializable
data class UpdatePeersPreset(
    @ProtoNumber(1) val user_ids: String = "",
    @ProtoNumber(2) val patch: PresetPatch? = null,
)

@Serializable
data class UpdatePeersPresetResponse(
    @ProtoNumber(1) val update_peers_presets: List<UpdatePeersPreset> = emptyList(),
) {
    companion object ADAPTER : ProtoAdapter<UpdatePeersPresetResponse>({ UpdatePeersPresetResponse.serializer() })
}
