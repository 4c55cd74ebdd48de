/*
 * Bridges mediasoup client callbacks to room-node socket requests: connecting either transport
 * direction, producing media, and closing producers. The camera's producer id is tracked so that
 * closing it clears videoProduceId. init starts the mediasoup layer only when sfuUtils implements
 * IDyteMediaSoupUtils, so on any other SFU it does nothing. Each request suspends until the
 * room-node service answers, and a failing request propagates to the caller.
 */
package io.evbenor.core.controllers

import io.evbenor.core.media.IDyteMediaSoupUtils
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketProducedModel
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

interface IMediaSoupController {
    val videoProduceId: String?

    suspend fun onProducerClose(producerId: String)

    suspend fun onReceiveTransportConnected(transportId: String, dtlsParameters: String)

    suspend fun onSendTransportConnected(transportId: String, dtlsParameters: String)

    suspend fun onProduce(
        transportId: String,
        kind: String,
        rtpParameters: String,
        appData: String,
        isScreenShare: Boolean,
    ): String
}

/** The room-node side of the mediasoup layer: transports and producers at the server. */
class MediaSoupController(private val controller: Controller) : IMediaSoupController {
    /**
     * Holds only the camera producer's id; audio and screen-share producers are never stored here.
     */
    override var videoProduceId: String? = null
        private set

    /** Starts the mediasoup layer, when the meeting uses one. */
    fun init() {
        (controller.sfuUtils as? IDyteMediaSoupUtils)?.init(controller)
    }

    /** Tells the server to close the producer. */
    override suspend fun onProducerClose(producerId: String) {
        controller.roomNodeSocketService.request(
            OutboundMeetingEventType.CLOSE_PRODUCER,
            buildJsonObject { put("producerId", producerId) },
        )
        // The id is cleared only after the request returns, so a request that throws leaves it
        // set. Closing "p7" while videoProduceId is "p7" makes it null; closing another producer
        // leaves it.
        if (producerId == videoProduceId) videoProduceId = null
    }

    /**
     * Send and receive transports share one request; the server tells them apart by transportId.
     */
    override suspend fun onReceiveTransportConnected(transportId: String, dtlsParameters: String) =
        connectTransport(transportId, dtlsParameters)

    override suspend fun onSendTransportConnected(transportId: String, dtlsParameters: String) =
        connectTransport(transportId, dtlsParameters)

    /** Asks the server for a producer of the media described; answers its id. */
    override suspend fun onProduce(
        transportId: String,
        kind: String,
        rtpParameters: String,
        appData: String,
        isScreenShare: Boolean,
    ): String {
        // put with a String stores rtpParameters and appData as JSON strings, not as nested
        // objects.
        val produced = controller.roomNodeSocketService.request(
            OutboundMeetingEventType.PRODUCE,
            buildJsonObject {
                put("transportId", transportId)
                put("kind", kind)
                put("rtpParameters", rtpParameters)
                put("appData", appData)
            },
        ) as WebSocketProducedModel
        // Only camera video is recorded: kind "video" with isScreenShare false; screen share and
        // audio return their id without storing it.
        if (kind == "video" && !isScreenShare) videoProduceId = produced.id
        return produced.id
    }

    private suspend fun connectTransport(transportId: String, dtlsParameters: String) {
        controller.roomNodeSocketService.request(
            OutboundMeetingEventType.CONNECT_WEBRTC_TRANSPORT,
            buildJsonObject {
                put("transportId", transportId)
                put("dtlsParameters", dtlsParameters)
            },
        )
    }
}
