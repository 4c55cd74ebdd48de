package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.media.ProducerFacade
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDyteMediaUtils
import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerAppData
import io.evbenor.media.Device
import io.evbenor.media.Producer
import io.evbenor.media.Transport
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.MediaStreamTrackState.Ended
import io.evbenor.webrtc.VideoStreamTrack
import io.evbenor.webrtc.getReadyState

class DyteMediaSoup(
    private val callStatsClient: CallStats,
    private val data: DyteRoomParticipants
) : IDyteMediaSoupUtils {

    private lateinit var controllerContainer: IControllerContainer
    private lateinit var mediaUtils : IDyteMediaUtils

    // Transports
    private var sendTransport: Transport? = null

    // Producers
    private var micProducer: Producer? = null
    private var cameraProducer: Producer? = null

    /**
     * Must be initialised before either producer method runs, or access throws.
     */
    private lateinit var mediaSoupDevice: Device

    private var localVideoTrack: VideoStreamTrack? = null
    private var localAudioTrack: AudioStreamTrack? = null

    private suspend fun createMicProducer() {

        val transport = sendTransport
        val audioTrack = this.localAudioTrack

        if (transport == null || audioTrack == null) {
            DyteLogger.error("Mediasoup::producer::Send transport or local audio track is null");
            return;
        }

        // Without publish permission this returns after a warning and leaves micProducer null.
        if(!controllerContainer.selfController.canPublishAudio()) {
            DyteLogger.warn("Mediasoup::producer::produce_not_permitted", mapOf("kind" to "audio"))
            return
        }

        // Any existing mic producer, even a closed one, stops a new one from being made.
        if (this.micProducer == null) {

            val metaData = ConsumerAppData(
                false,
                controllerContainer.metaController.peerId
            )
            DyteLogger.debug("Mediasoup::producer::initializing")

            val track1 = audioTrack


            // Throws if mediaUtils has no audio stream yet.
            val micProducer = transport.produce(track = track1, mediaUtils.audioStream!!,
                appData = mapOf("peerId" to metaData.peerId),
                source = ""
            )
            this.micProducer = micProducer;

            this.micProducer?.let {

                DyteLogger.debug(
                    "Mediasoup::producer::initialized",
                    mapOf(
                        "producer.kind" to "audio",
                        "producer.id" to it.id
                    )
                )
                val producer = ProducerFacade(
                    false,
                    it
                )
                // Registered only when produce returned a producer, so stats track just live
                // producers.
                this.callStatsClient.registerProducer(producer)
            }

        } else {
            DyteLogger.debug("Mediasoup::producer::already_exists")
        }
    }


    private suspend fun createCameraProducer() {
        // Only an open camera producer blocks creation, so a closed one is replaced by a new
        // producer.
        if (cameraProducer != null && cameraProducer?.closed == false) {
            DyteLogger.error("MediasoupCamera producer already exists and is open");
            return;
        }

        val transport = sendTransport

        if (transport == null || localVideoTrack == null) {
            DyteLogger.error("Mediasoup::producer::Send transport or local video track is null");
            return
        }

        if (!controllerContainer.selfController.canPublishVideo()) {
            DyteLogger.warn("Mediasoup::producer::produce_not_permitted",
                mapOf("kind" to "video")
            )
            return
        }

        val appData : Map<String, Any> = ConsumerAppData(
            false,
            controllerContainer.metaController.peerId
        ).run {
            mapOf<String, Any>("peerId" to peerId)
        }

        // Replace an ended track with a fresh one before producing
        if (localVideoTrack?.getReadyState() is Ended) {
            localVideoTrack = mediaUtils.videoTrack
        }

        // Set before producing, so self shows the track that is about to be sent, including a
        // replacement for an ended one.
        controllerContainer.selfController.self._videoTrack = localVideoTrack


        DyteLogger.debug("Mediasoup::producer::initializing",
            mapOf("producer.kind" to "video")
        )


        val encoding = CommonRtpEncodingParameters()

        encoding.active = true
        // One active encoding at full resolution (a factor of 1.0), so no simulcast layers are
        // sent.
        encoding.scaleResolutionDownBy = 1.0

        // Throws if the replacement track or the video stream is null.
        val cameraProducer = transport.produce(
            this.localVideoTrack!!,
            mediaUtils.videoStream!!,
            encodings = listOf(
                encoding
            ),
            codec_ = mediaSoupDevice.rtpCapabilities.invoke()?.codecs?.first {
                // first{} throws NoSuchElementException when the device lists no VP8 codec; if
                // rtpCapabilities yields null, codec_ is null instead.
                it.mimeType.lowercase() == "video/vp8"
            },
            appData = appData,
            source = ""
        )
        this.cameraProducer = cameraProducer


        this.cameraProducer?.let {
            DyteLogger.debug("Mediasoup::producer::initialized", mapOf(
                "producer.kind" to "video",
                "producer.id" to it.id
            ))

            it.let {
                val producer = ProducerFacade(
                    false,
                    it
                )
                this.callStatsClient.registerProducer(producer)
            }
        }
    }
}
