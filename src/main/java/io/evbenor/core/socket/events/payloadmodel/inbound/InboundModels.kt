/*
 * Payload models that inbound event types decode into. A property without a default must be
 * present in the JSON or decoding fails; properties with defaults may be missing.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.outbound.Codec
import io.evbenor.core.socket.events.payloadmodel.outbound.HeaderExtension
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class WebSocketPeerMuteModel(val peerId: String)

@Serializable
data class WebSocketProducerClosedModel(val id: String)

/**
 * The body stays an undecoded JsonElement, so any JSON shape is accepted and the reader interprets
 * it.
 */
@Serializable
data class WebSocketRoomMessage(val payload: JsonElement)

@Serializable
data class WebSocketConsumerResumedModel(val id: String)

@Serializable
data class WebSocketConsumerClosedModel(val id: String)

/** A peer of the room-node room. */
@Serializable
data class WebSocketPeerModel(val id: String, val userId: String = "", val displayName: String = "")

/** The server's id of a new producer. */
@Serializable
data class WebSocketProducedModel(val id: String)

/**
 * Every field but appData is required, so a new_consumer message lacking, say, rtpParameters fails
 * to decode as a whole.
 */
@Serializable
data class WebSocketConsumerModel(
    val id: String,
    val producerId: String,
    val kind: String,
    val rtpParameters: ConsumerRtpParameters,
    val peerId: String,
    val appData: ConsumerAppData? = null,
)

/**
 * screenShare defaults to false when absent; peerId has no default and must be sent whenever
 * appData is.
 */
@Serializable
data class ConsumerAppData(var screenShare: Boolean = false, val peerId: String)

/**
 * All fields are nullable with null defaults, so an empty object {} decodes.
 */
@Serializable
data class ConsumerRtpParameters(
    val codecs: List<Codec>? = null,
    val headerExtensions: List<HeaderExtension>? = null,
    val encodings: List<Encodings>? = null,
    val rtcp: Rtcp? = null,
    val mid: String? = null,
)

@Serializable
data class Encodings(val ssrc: Int? = null)

@Serializable
data class Rtcp(val cname: String? = null, val reducedSize: Boolean? = null, val mux: Boolean? = null)
