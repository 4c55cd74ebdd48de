package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDyteMediaUtils
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.media.Producer
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.MediaStreamTrackState
import io.evbenor.webrtc.VideoStreamTrack
import io.evbenor.webrtc.getReadyState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Holds the local user's audio and video tracks and their camera and screenshare producers, and
 * turns mute and unmute into producer and stats calls.
 */
class DyteMediaSoup(private val callStatsClient: CallStats) : IDyteMediaSoupUtils {

    private lateinit var controllerContainer: IControllerContainer
    private lateinit var mediaUtils: IDyteMediaUtils

    private var screenshareProducer: Producer? = null

    private var onCameraStreamKilled: Boolean = false
    private var localVideoTrack: VideoStreamTrack? = null
    private var localAudioTrack: AudioStreamTrack? = null

    private var cameraProducer: Producer? = null

    /**
     * Single permit, used together with serialScope so that screenshare teardown never overlaps
     * itself.
     */
    private val semaphore = Semaphore(1)

    // Runs media operations one after another
    @OptIn(ExperimentalCoroutinesApi::class)
    private val serialScope = CoroutineScope(Dispatchers.Default.limitedParallelism(1))

    /**
     * Always returns true, even when there was no screenshare producer to close.
     */
    override suspend fun stopShareScreen(reason: String?): Boolean {
        withContext(serialScope.coroutineContext) {
            semaphore.withPermit {
                DyteLogger.debug("stopShareScreen()")
                controllerContainer.selfController.self._screenShareTrack = null
                mediaUtils.cleanupScreenshare()
                val content = HashMap<String, JsonElement>()
                // Without a screenshare producer there is nothing to close or announce
                screenshareProducer?.let { producer ->
                    content["producerId"] = JsonPrimitive(producer.id)
                    // The server is told to close the producer before it is closed locally.
                    controllerContainer.roomNodeSocketService.sendMessage(
                        OutboundMeetingEventType.CLOSE_PRODUCER,
                        JsonObject(content)
                    )
                    screenshareProducer?.close(reason)
                    controllerContainer.participantController.onPeerScreenSharedEnded(
                        controllerContainer.selfController.self
                    )
                    controllerContainer.selfController.emitEvent { it.onScreenShareStopped() }
                }
            }
        }
        return true
    }

    override suspend fun muteSelfAudio(): Boolean {
        DyteLogger.debug("Mediasoup::muteSelf")
        // The toggle stat is only sent once the room is joined, but the track is disabled either
        // way.
        if (controllerContainer.selfController._roomJoined) {
            callStatsClient.sendAudioToggleEvent(false)
        }

        localAudioTrack?.setEnabled(false)

        return true
    }

    override suspend fun unmuteSelfAudio(): Boolean {
        DyteLogger.debug("Mediasoup::unmuteSelf")
        // The audio track is created on the first unmute and reused afterwards.
        if (localAudioTrack == null) {
            localAudioTrack = controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack()
        }
        if (controllerContainer.selfController._roomJoined) {
            // Before joining, unmute only enables the track and no producer is created.
            createMicProducer()
            callStatsClient.sendAudioToggleEvent(true)
        } else {
            DyteLogger.info("Mediasoup::unmuteSelf::room_not_joined")
        }

        localAudioTrack?.setEnabled(true)

        return true
    }

    override suspend fun muteSelfVideo(): Boolean {
        DyteLogger.debug("Mediasoup::muteSelfVideo")
        if (controllerContainer.selfController._roomJoined) {
            callStatsClient.sendVideoToggleEvent(false)
            // If joined but there is no camera producer, the track reference is dropped and
            // nothing is reported to the controller.
            if (cameraProducer != null) {
                cameraProducer?.close()
            } else {
                localVideoTrack = null
                return true
            }
        } else {
            DyteLogger.debug("Mediasoup::muteSelfVideo::room_not_joined")
            // Before joining, the track is disabled and dropped, and no toggle stat is sent.
            localVideoTrack?.setEnabled(false)
            localVideoTrack = null
            return true
        }

        val videoProducerId = controllerContainer.mediaSoupController.videoProduceId
        if (videoProducerId != null) {
            controllerContainer.mediaSoupController.onProducerClose(videoProducerId)
        }
        localVideoTrack = null
        return true
    }

    override suspend fun unmuteSelfVideo(): Boolean {
        DyteLogger.debug("Mediasoup::unmuteSelfVideo")
        // A fresh camera track is needed when the old one was killed, is missing or has ended
        if (onCameraStreamKilled || localVideoTrack == null ||
            getReadyState(localVideoTrack!!) is MediaStreamTrackState.Ended
        ) {
            localVideoTrack = mediaUtils.videoTrack
        }

        if (controllerContainer.selfController._roomJoined) {
            createCameraProducer()
            callStatsClient.sendVideoToggleEvent(true)
        } else {
            DyteLogger.debug("Mediasoup::unmuteSelfVideo::room_not_joined")
        }

        localVideoTrack?.setEnabled(true)
        // Self's video track is set whether or not the room is joined.
        controllerContainer.selfController.self._videoTrack = localVideoTrack

        return true
    }
}
