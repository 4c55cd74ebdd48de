// Stand-in for the mediasoup client library's RTP types: media kinds, codec and header-extension
// capabilities, and the RTP parameters a transport builds for a producer or gets for a consumer.
package io.evbenor.media.utils

import io.evbenor.webrtc.CommonRtpEncodingParameters

enum class RTCRtpMediaType(private val v: String) {
    RTCRtpMediaTypeAudio("audio"), RTCRtpMediaTypeVideo("video");

    companion object {
        fun fromString(s: String): RTCRtpMediaType = entries.first { it.v == s.lowercase() }
        fun value(type: RTCRtpMediaType): String = type.v
    }
}

enum class RtpHeaderDirection(private val v: String) {
    SendRecv("sendrecv"), SendOnly("sendonly"), RecvOnly("recvonly"), Inactive("inactive");

    companion object {
        fun fromString(s: String): RtpHeaderDirection = entries.first { it.v == s.lowercase() }
    }
}

data class RtcpFeedback(val type: String?, val parameter: String?)

/**
 * A codec. The constructor names are `channels` and `rtxPayloadType`; the same values are read as
 * `numChannels` and `preferredPayloadType`.
 */
class LocalRtpCodecParameters(
    val kind: RTCRtpMediaType,
    val mimeType: String,
    val payloadType: Int?,
    val clockRate: Int?,
    channels: Int?,
    val parameters: Map<String, Any?>,
    val rtcpFeedback: List<RtcpFeedback>,
    rtxPayloadType: Int? = null,
) {
    val numChannels: Int? = channels
    val preferredPayloadType: Int? = rtxPayloadType
}

class RtpHeaderExtension(
    val kind: RTCRtpMediaType,
    var uri: String?,
    val preferredId: Int?,
    val preferredEncrypt: Boolean?,
    val direction: RtpHeaderDirection,
)

class RtpCapabilities(val codecs: List<LocalRtpCodecParameters>, val headerExtensions: List<RtpHeaderExtension>)

class RtpHeaderExtensionParameters(val uri: String?, val id: Int?, val encrypted: Boolean?)

class LocalRtcpParameters(val mux: Boolean?, val cname: String, val reducedSize: Boolean)

class LocalRtpParameters(
    val mid: String,
    val codecs: List<LocalRtpCodecParameters>,
    val headerExtension: List<RtpHeaderExtensionParameters>,
    val encodings: List<CommonRtpEncodingParameters>,
    val rtcp: LocalRtcpParameters,
)
