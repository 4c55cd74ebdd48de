package io.evbenor.core.media

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDyteMediaUtils
import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerAppData
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.media.Consumer
import io.evbenor.media.Device
import io.evbenor.media.Producer
import io.evbenor.media.utils.RTCRtpMediaType
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.VideoStreamTrack

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Every consumer id in consumersToParticipants should also be in consumers; the close handler
 * removes a consumer from both.
 */
internal class DyteMediaSoup(
    private val data: DyteRoomParticipants,
    private val serialScope: CoroutineScope
) : IDyteMediaSoupUtils {
    /**
     * Must be assigned before any method here runs, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var controllerContainer: IControllerContainer
    private lateinit var mediaUtils: IDyteMediaUtils

    private val consumersToParticipants = HashMap<String, DyteJoinedMeetingParticipant>()
    private val consumers = arrayListOf<Consumer>()

    private lateinit var mediaSoupDevice: Device

    // Local Tracks to Produce
    private var micProducer: Producer? = null
    private var cameraProducer: Producer? = null
    private var localVideoTrack: VideoStreamTrack? = null
    private var localAudioTrack: AudioStreamTrack? = null

    override fun handleCloseConsumer(webSocketConsumerModel: WebSocketConsumerClosedModel) {
        val consumerId = webSocketConsumerModel.id
        DyteLogger.debug("Mediasoup::consumer::closing", mapOf("consumer.id" to consumerId))

        val consumer = consumers.find { it.id == consumerId }
        if (consumer == null) {
            DyteLogger.error("Mediasoup::consumer::close::not_found", mapOf("consumer.id" to consumerId))
            return
        }

        // A hard cast: it throws if appData has no "peerId" or it is not a String. "screenShare"
        // instead defaults to false when it is absent or not a Boolean.
        val peerId = consumer.appData["peerId"] as String
        val screenShare = consumer.appData["screenShare"] as? Boolean ?: false

        val consumerData = ConsumerAppData(screenShare, peerId)
        if (consumerData.screenShare) {
            // get the feat participant
            val meetingParticipant = consumersToParticipants[consumerId] ?: return
            // find the feat participant in joined array
            val participantJoined = data.joined.find { dp -> dp.id == meetingParticipant.id } ?: return

            // Set the screen share track to null
            participantJoined._screenShareTrack = null

            // Trigger the onScreenShareEnded event
            controllerContainer.participantController.onPeerScreenSharedEnded(participantJoined)
        }

        // Remove consumer from consumers array
        consumers.remove(consumer)
        // remove from consumerTOParticipants
        consumersToParticipants.remove(consumerId)

        DyteLogger.debug("Mediasoup::consumer::closed", mapOf("consumer.id" to consumerId))
    }

    private val consumerMutex = Mutex()

    override fun resumeConsumer(id: String) {
        // Returns at once; the resume runs later on serialScope. The mutex keeps two resumes from
        // interleaving their track updates.
        serialScope.launch {
            // add this to mutex
            consumerMutex.withLock {
                resumeConsumerInternal(id)
            }
        }
    }

    /**
     * Needs the consumer both listed in consumers and mapped to a participant. If either is
     * missing it logs and leaves the participant's tracks unchanged.
     */
    private fun resumeConsumerInternal(id: String) {
        val consumer = consumers.find { it.id == id }
        if (consumer == null) {
            DyteLogger.error("Mediasoup::resumeConsumer::consumer not found", mapOf("consumer.id" to id))
            return
        }

        // need the corresponding feat participant to set its audio/video track
        val participant = consumersToParticipants[id]

        if (participant == null) {
            DyteLogger.warn("Mediasoup::resumeConsumer::corresponding participant not found", mapOf("consumer.id" to id))
            return
        }

        // set the video track of the participant based on
        // what type of consumer it is

        val isAudioTrack = consumer.track is AudioStreamTrack

        /* TODO: Audio is not added yet */

        if (!isAudioTrack) {
            // A missing or non-Boolean flag counts as camera video, not screen share.
            val isScreenShareTrack = consumer.appData["screenShare"] as? Boolean
            if (isScreenShareTrack == true) {
                val screenShareTrack = consumer.track as VideoStreamTrack
                participant._screenShareTrack = screenShareTrack
                controllerContainer.participantController.onPeerScreenShareStarted(participant)
            } else {
                participant._videoTrack = consumer.track as VideoStreamTrack
                // _videoEnabled copies the track's enabled state at resume time. It is not tied to
                // the track afterwards.
                participant._videoEnabled = (consumer.track as VideoStreamTrack).enabled
                controllerContainer.participantController.onVideoUpdate(participant)
            }
        }
    }

    override suspend fun connectCameraTransport() {
        val canPublishVideo = controllerContainer.selfController.canPublishVideo()

        // Both the self role check and the camera permission must pass. Otherwise no producer is
        // made and the failure is only logged.
        if (!canPublishVideo || !controllerContainer.permissionController.isPermissionGrated(PermissionType.CAMERA)) {
            DyteLogger.error("Mediasoup::producer::produce_not_permitted", mapOf("kind" to "video"))
            return
        }

        enableCamImpl()
    }

    override suspend fun connectAudioTransport(id: String) {
        val canProduceMic = controllerContainer.selfController.canPublishAudio()

        if (!canProduceMic || !controllerContainer.permissionController.isPermissionGrated(PermissionType.MICROPHONE)) {
            DyteLogger.error("Mediasoup::producer::produce_not_permitted", mapOf("kind" to "audio"))
            return
        }

        enableMicImpl()
    }

    private suspend fun enableCamImpl() {
        try {
            // Keeps it idempotent: a repeat call never creates a second camera producer.
            if (cameraProducer != null) {
                DyteLogger.warn("Mediasoup::producer::producer_exist", mapOf("kind" to "video"))
                return
            }

            // Make sure the mediasoup device is loaded
            if (!mediaSoupDevice.loaded) {
                DyteLogger.error("Mediasoup::producer::device_not_loaded")
                return
            }

            // Check that the device can produce video
            val canProduce = mediaSoupDevice.canProduce(RTCRtpMediaType.RTCRtpMediaTypeVideo)

            if (!canProduce) {
                DyteLogger.error("Mediasoup::producer::cannot_produce", mapOf("kind" to "video"))
                return
            }

            // if not enabled to produce video return
            if (!controllerContainer.selfController.self._videoEnabled) {
                DyteLogger.debug("Mediasoup::producer::video_disabled")
                return
            }

            // Initialize the local video track if not already initialized
            if (localVideoTrack == null) {
                localVideoTrack = mediaUtils.videoTrack
                // Only reached with self video enabled, so the new track starts enabled.
                localVideoTrack?.enabled = true // initialize to true
            }

            createCameraProducer()
        } catch (e: Exception) {
            DyteLogger.error(
                "Mediasoup::producer::error",
                mapOf(
                    "kind" to "video",
                    "stack" to e.stackTraceToString()
                )
            )
        }
    }

    private suspend fun enableMicImpl() {
        try {
            if (micProducer != null) {
                DyteLogger.warn("Mediasoup::producer::producer_exist", mapOf("kind" to "audio"))
                return
            }

            // Check if the mediasoup device is loaded
            if (!mediaSoupDevice.loaded) {
                DyteLogger.error("Mediasoup::producer::device_not_loaded")
                return
            }

            // Check that the device can produce audio
            val canProduce = mediaSoupDevice.canProduce(RTCRtpMediaType.RTCRtpMediaTypeAudio)

            if (!canProduce) {
                DyteLogger.error("Mediasoup::producer::cannot_produce", mapOf("kind" to "audio"))
                return
            }

            // The mic producer is created even when self audio is off. The track's enabled flag
            // only mirrors _audioEnabled when the track is first made.
            if (localAudioTrack == null) {
                localAudioTrack = mediaUtils.createAudioTrack()
                localAudioTrack?.enabled = controllerContainer.selfController.self._audioEnabled
            }

            createMicProducer()
        } catch (e: Exception) {
            DyteLogger.error(
                "Mediasoup::producer::error",
                mapOf(
                    "kind" to "audio",
                    "stack" to e.stackTraceToString()
                )
            )
            // The failed track is kept, not cleared, so a later call reuses it in its disabled
            // state.
            localAudioTrack?.enabled = false
        }
    }
}
