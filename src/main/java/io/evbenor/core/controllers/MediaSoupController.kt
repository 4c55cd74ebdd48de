package io.evbenor.core.controllers

import io.evbenor.core.media.IDyteMediaSoupUtils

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
    override var videoProduceId: String? = null
        private set

    /** Starts the mediasoup layer, when the meeting uses one. */
    fun init() {
        (controller.sfuUtils as? IDyteMediaSoupUtils)?.init(controller)
    }

    override suspend fun onProducerClose(producerId: String) {
        TODO("Room join and media: join, leave, self audio and video, screen share, remote media")
    }

    override suspend fun onReceiveTransportConnected(transportId: String, dtlsParameters: String) {
        TODO("Room join and media: join, leave, self audio and video, screen share, remote media")
    }

    override suspend fun onSendTransportConnected(transportId: String, dtlsParameters: String) {
        TODO("Room join and media: join, leave, self audio and video, screen share, remote media")
    }

    override suspend fun onProduce(
        transportId: String,
        kind: String,
        rtpParameters: String,
        appData: String,
        isScreenShare: Boolean,
    ): String {
        TODO("Room join and media: join, leave, self audio and video, screen share, remote media")
    }
}
