/*
 * WebRTC and room models: codecs, header extensions, DTLS and ICE parameters, and the room-join
 * and room-state answers. Despite the package name, several are decoded from inbound messages,
 * through the router_rtp_capabilities, webrtc_transport_created, room_joined and room_state types.
 * Codec and HeaderExtension are also nested in the inbound consumer model. Almost every field is
 * nullable with a null default, so partial objects decode.
 */
package io.evbenor.core.socket.events.payloadmodel.outbound

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerModel

/** A codec, as sent in rtp parameters and as read from the router capabilities. */
@Serializable
data class Codec(
    val kind: String? = null,
    val mimeType: String? = null,
    val payloadType: Int? = null,
    val clockRate: Int? = null,
    val channels: Int? = null,
    val rtcpFeedback: List<CodecRtcpFeedback>? = null,
    val parameters: CodecParameters? = null,
    val preferredPayloadType: Int? = null,
)

@Serializable
data class CodecParameters(
    @SerialName("x-google-start-bitrate") val xGoogleStartBitrate: Int? = null,
    val apt: Int? = null,
    @SerialName("profile-id") val profileId: Int? = null,
    @SerialName("packetization-mode") val packetizationMode: Int? = null,
    @SerialName("level-asymmetry-allowed") val levelAsymmetryAllowed: Int? = null,
    @SerialName("profile-level-id") val profileLevelId: String? = null,
)

@Serializable
data class CodecRtcpFeedback(val type: String? = null, val parameter: String? = null)

/** A header extension: `kind`, `preferredId`, `preferredEncrypt` and `direction` are the router's fields. */
@Serializable
data class HeaderExtension(
    val kind: String? = null,
    val uri: String? = null,
    val preferredId: Int? = null,
    val id: Int? = null,
    val preferredEncrypt: Boolean? = null,
    val encrypt: Boolean? = null,
    val direction: String? = null,
)

@Serializable
data class DtlsParameters(val fingerprints: List<Fingerprint>? = null, val role: String? = null)

@Serializable
data class Fingerprint(val algorithm: String? = null, val value: String? = null)

@Serializable
data class RouterCapabilitiesModel(
    val codecs: List<Codec>? = null,
    val headerExtensions: List<HeaderExtension>? = null,
)

@Serializable
data class WebRtcCreateTransportModel(
    val id: String? = null,
    val iceParameters: IceParameters? = null,
    val iceCandidates: List<IceCandidate>? = null,
    val dtlsParameters: DtlsParameters? = null,
) {
    @Serializable
    data class IceParameters(
        val usernameFragment: String? = null,
        val password: String? = null,
        val iceLite: Boolean? = null,
    )

    // foundation has no default, so one candidate without it makes the whole transport answer fail
    // to decode; priority is a Long because ICE priorities are unsigned 32-bit values that can
    // exceed Int.MAX_VALUE.
    @Serializable
    data class IceCandidate(
        val foundation: String,
        val ip: String? = null,
        val port: Int? = null,
        val priority: Long? = null,
        val protocol: String? = null,
        val type: String? = null,
        val tcpType: String? = null,
    )
}

/** The room-node join answer: the peers already in the room, or that the peer waits to be let in. */
@Serializable
data class WebSocketJoinRoomModel(val peers: List<WebSocketPeerModel> = emptyList(), val waitlisted: Boolean = false)

/**
 * roomUUID is required; a room_state payload without roomState.roomUUID fails to decode.
 */
@Serializable
data class WebSocketRoomStateModel(val roomState: RoomState) {
    @Serializable
    data class RoomState(val roomUUID: String)
}
