package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.media.ProducerFacade
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDyteMediaUtils
import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerAppData
import io.evbenor.media.Consumer
import io.evbenor.media.Device
import io.evbenor.media.Producer
import io.evbenor.media.Transport
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class DyteMediaSoup(
    private val callStatsClient: CallStats,
    private val data: DyteRoomParticipants,
) : IDyteMediaSoupUtils {

    private lateinit var controllerContainer: IControllerContainer
    private lateinit var mediaUtils: IDyteMediaUtils

    private var sendTransport: Transport? = null


    private val consumers = arrayListOf<Consumer>()
    private val consumersToParticipants = hashMapOf<String, DyteJoinedMeetingParticipant>()

    private var micProducer: Producer? = null
    private var cameraProducer: Producer? = null
    private var screenshareProducer: Producer? = null
    private lateinit var mediaSoupDevice: Device
    private val semaphore = Semaphore(1)
    private val serialScope = CoroutineScope(Dispatchers.Default)

    private var localVideoTrack: VideoStreamTrack? = null

    private var localAudioTrack: AudioStreamTrack? = null

    override suspend fun cleanupConsumers() {
        // Walks a copy of the list so closing a consumer cannot disturb the iteration. Consumers
        // that are already closed are skipped, so each one is closed at most once.
        ArrayList(consumers).forEach { consumer ->
            if (!consumer.closed) {
                consumer.close()
            }
        }
        // Cleared only after every consumer is closed, so no participant mapping outlives its
        // consumer.
        consumersToParticipants.clear()
        consumers.clear()
        DyteLogger.debug("Mediasoup::cleanupConsumers")
    }

    override suspend fun cleanupProducers(reason: String?) {
        cameraProducer?.close("disconnection cleanup")
        micProducer?.close("disconnection cleanup")
        stopShareScreen("disconnection cleanup")
        // Nulling the fields lets the start calls create fresh producers afterwards.
        cameraProducer = null
        micProducer = null
        screenshareProducer = null
    }

    override suspend fun refreshTracks() {
        localAudioTrack = controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack()
        localVideoTrack = controllerContainer.platformUtilsProvider.mediaUtils.createVideoTrack()
    }

    override suspend fun startShareScreen() {
        // Runs on Dispatchers.Default and holds a single-permit semaphore. Overlapping start calls
        // therefore run one at a time, and each sees the producer left by the previous call.
        withContext(serialScope.coroutineContext) {
            semaphore.withPermit {
                // A producer that exists but is closed does not block this call; it gets replaced.
                if (screenshareProducer != null && !screenshareProducer!!.closed) {
                    DyteLogger.error("MediasoupCamera producer already exists and is open")
                    return@withPermit
                }

                // The local copy keeps a non-null transport for the rest of the block.
                val sendTransport = sendTransport
                if (sendTransport == null) {
                    DyteLogger.error("Mediasoup::producer::Send transport is null")
                    return@withPermit
                }

                // Stops a second capture while one is being set up. The flag is set before the
                // suspending stream request.
                if (controllerContainer.selfController.screenshareInitInProgress) {
                    DyteLogger.debug("DyteCommonMediaUtils::getScreenshareStream::screenshare already initialized")
                    return@withPermit
                }
                controllerContainer.selfController.screenshareInitInProgress = true
                val stream = mediaUtils.getScreenShareStream(controllerContainer.selfController)
                // A null stream means no capture was obtained. Listeners get a failure event and
                // nothing is produced.
                if (stream == null) {
                    controllerContainer.selfController.emitEvent { it.onScreenShareStartFailed() }
                    return@withPermit
                }
                val localScreenShareTrack = stream.first
                val localScreenShareAudioTrack = stream.second
                val appData = ConsumerAppData(false, controllerContainer.metaController.peerId)

                controllerContainer.selfController.self._screenShareTrack = localScreenShareTrack

                DyteLogger.warn(
                    "Mediasoup::producer::initializing",
                    mapOf(
                        "producer.kind" to "video",
                        "screenshare" to "true"
                    )
                )

                // Screen share is always sent with the VP8 codec
                screenshareProducer = sendTransport.produce(
                    track = localScreenShareTrack,
                    stream = localScreenShareAudioTrack,
                    preferredCodec = mediaSoupDevice.rtpCapabilities.invoke()?.codecs?.first {
                        // Yields null if the capabilities or codec list is null. `first` throws if
                        // the list has no VP8 entry.
                        it.mimeType.lowercase() == "video/vp8"
                    },
                    appData = mapOf(
                        ("screenShare" to true),
                        ("peerId" to appData.peerId)
                    ),
                    source = "",
                )

                // Participants and listeners are told only after produce has returned.
                controllerContainer.participantController.onPeerScreenShareStarted(
                    controllerContainer.selfController.self
                )
                controllerContainer.selfController.emitEvent { it.onScreenShareStarted() }

                screenshareProducer?.let {
                    DyteLogger.debug(
                        "Mediasoup::producer::initialized screenshare",
                        mapOf(
                            "producer.kind" to "video",
                            "producer.id" to it.id
                        )
                    )
                    callStatsClient.registerProducer(ProducerFacade(false, it))
                }

                // Cleared once setup finishes, so a later start can run.
                controllerContainer.selfController.screenshareInitInProgress = false
            }
        }
    }

}
