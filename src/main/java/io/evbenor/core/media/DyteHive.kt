/*
 * Runs self's media in a hive meeting by keeping the local audio and video tracks and the ids of
 * the producers the hive server made for them. produceMedia creates the mic and camera producers
 * at join. Mute and unmute then toggle the tracks locally and, once joined, pause, resume, close
 * or recreate producers through the SFU handler, telling call stats and listeners. Screen share
 * runs under shareLock, and a server disconnect of its producer invokes DisconnectCallback.
 * dropProducers forgets the ids after a reconnect; leaveCall closes them and releases the media.
 */
package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.models.AuthPayload
import io.evbenor.core.controllers.Controller
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.hive.DefaultHiveSFUSocketHandler
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.utils.DyteUtils
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The media of a hive meeting: self's tracks from the platform media utils, and their producers at
 * the hive media server, made, paused and closed over the socket service.
 */
class DyteHive(
    participants: DyteRoomParticipants,
    private val controller: Controller,
    private val sfu: DefaultHiveSFUSocketHandler,
    private val callStats: CallStats,
) : IDyteSFUUtils {
    /**
     * limitedParallelism(1) makes coroutines launched here never run in parallel with each other.
     */
    internal val serialScope = CoroutineScope(Dispatchers.Default.limitedParallelism(1))

    /**
     * These getters re-read controller each time, so joined reflects _roomJoined at the moment of
     * each check.
     */
    private val mediaUtils get() = controller.platformUtilsProvider.mediaUtils
    private val selfController get() = controller.selfController
    private val self get() = controller.self
    private val joined get() = selfController._roomJoined

    private var audioTrack: AudioStreamTrack? = null
    private var videoTrack: VideoStreamTrack? = null
    /**
     * A producer id is the server's answer to produce; null means the server has no producer for
     * that source.
     */
    private var micProducer: String? = null
    private var cameraProducer: String? = null
    /**
     * Only the share id is volatile, because the disconnect callback reads it outside shareLock.
     */
    @Volatile
    private var shareProducer: String? = null
    private val shareLock = Mutex()

    init {
        // Only a disconnect of the current screen-share producer acts here; mic and camera
        // disconnects are ignored.
        sfu.onProducerDisconnected { if (it == shareProducer) DisconnectCallback(this)() }
    }

    /** At join: the mic producer (paused while self audio is off) and, with video on, the camera's. */
    internal suspend fun produceMedia() {
        callStats.authenticate(AuthPayload(controller.metaController.peerId))
        callStats.startPingStats(7000)
        val meetingType = controller.metaController.meetingType
        // The mic is produced even while self audio is off, only paused, so a later unmute resumes
        // it instead of producing again; an existing audio track is reused.
        if (selfController.canPublishAudio() && DyteUtils.getSupportsAudioProduction(meetingType) &&
            controller.permissionController.isPermissionGranted(PermissionType.MICROPHONE)
        ) {
            audioTrack = audioTrack ?: mediaUtils.createAudioTrack()
            audioTrack?.enabled = self.audioEnabled
            micProducer = sfu.produce("audio", screenShare = false, paused = !self.audioEnabled)
        }
        // The camera is produced only with video on. No paused producer is kept, so
        // unmuteSelfVideo produces one later.
        if (self.videoEnabled && selfController.canPublishVideo() &&
            DyteUtils.getSupportsVideoProduction(meetingType)
        ) {
            videoTrack = mediaUtils.getVideoTrack()
            self._videoTrack = videoTrack
            cameraProducer = sfu.produce("video", screenShare = false, paused = false)
        }
    }

    /** Once joined, the mic producer is paused at the server and self's audio goes off. */
    override suspend fun muteSelfAudio(): Boolean {
        // The local track goes quiet even before join; the server, call stats and listeners are
        // told only once joined.
        audioTrack?.enabled = false
        if (joined) {
            micProducer?.let { sfu.pauseProducer(it) }
            callStats.sendAudioToggleEvent(false)
            audioUpdate(false)
        }
        return true
    }

    override suspend fun unmuteSelfAudio(): Boolean {
        // The track is created here if produceMedia made none, e.g. after a join without mic
        // permission.
        if (audioTrack == null) audioTrack = mediaUtils.createAudioTrack()
        audioTrack?.enabled = true
        if (joined) {
            val mic = micProducer
            // With no producer, because the mic was skipped at join or dropProducers cleared it, a
            // fresh unpaused one is made; otherwise the paused one resumes.
            if (mic == null) {
                micProducer = sfu.produce("audio", screenShare = false, paused = false)
            } else {
                sfu.resumeProducer(mic)
            }
            callStats.sendAudioToggleEvent(true)
            audioUpdate(true)
        }
        return true
    }

    /**
     * The order matters: self's flag is set first, so both the self listeners and the participant
     * controller see the new value.
     */
    private fun audioUpdate(enabled: Boolean) {
        self._audioEnabled = enabled
        selfController.emitEvent { onAudioUpdate(enabled) }
        controller.participantController.onAudioUpdate(self)
    }

    /** Once joined, the camera producer is closed at the server. */
    override suspend fun muteSelfVideo(): Boolean {
        // Video mute closes rather than pauses: the track is dropped and the producer is closed
        // and forgotten, so unmute builds both again.
        videoTrack?.enabled = false
        videoTrack = null
        if (joined) {
            callStats.sendVideoToggleEvent(false)
            cameraProducer?.let { sfu.closeProducer(it) }
            cameraProducer = null
        }
        return true
    }

    override suspend fun unmuteSelfVideo(): Boolean {
        videoTrack = mediaUtils.getVideoTrack()
        if (joined) {
            // The null check stops a repeated unmute from making a second camera producer.
            if (cameraProducer == null) cameraProducer = sfu.produce("video", screenShare = false, paused = false)
            callStats.sendVideoToggleEvent(true)
        }
        // The track is enabled and set on self whether or not joined.
        videoTrack?.enabled = true
        self._videoTrack = videoTrack
        return true
    }

    /** Produces the screen the user chose; the self listeners hear that it started, or failed. */
    override suspend fun startShareScreen() = shareLock.withLock {
        // A start while a share is live or starting returns at once, and no listener hears of it.
        if (shareProducer != null || selfController.screenshareInitInProgress) return@withLock
        selfController.screenshareInitInProgress = true
        try {
            val stream = mediaUtils.getScreenShareStream(selfController)
            // When the platform returns no stream, the listeners get onScreenShareStartFailed with
            // its default empty reason, and nothing is produced.
            if (stream == null) {
                selfController.emitEvent { onScreenShareStartFailed() }
                return@withLock
            }
            self._screenShareTrack = stream.first
            shareProducer = sfu.produce("video", screenShare = true, paused = false)
            controller.participantController.onPeerScreenShareStarted(self)
            selfController.emitEvent { onScreenShareStarted() }
        } finally {
            // The in-progress flag is cleared on every exit, including a throw from produce.
            selfController.screenshareInitInProgress = false
        }
    }

    /** Answers whether a share was stopped; its producer is closed at the server and listeners told. */
    override suspend fun stopShareScreen(reason: String?): Boolean = endShare(reason, closeAtServer = true)

    /** A reconnect: the old peer id's producers went with its connection; the local tracks stay. */
    internal suspend fun dropProducers() {
        // The old ids died with the old peer id, so they are forgotten without close requests, and
        // the next unmute produces anew.
        micProducer = null
        cameraProducer = null
        endShare("disconnection cleanup", closeAtServer = false)
    }

    /**
     * The local share track and screenshare media are cleared even when no share is live; in that
     * case false is answered and nobody is told.
     */
    private suspend fun endShare(reason: String?, closeAtServer: Boolean) = shareLock.withLock {
        DyteLogger.debug("DyteHive::stopShareScreen $reason")
        self._screenShareTrack = null
        mediaUtils.cleanupScreenshare()
        val producer = shareProducer ?: return@withLock false
        shareProducer = null
        // With a live share, the server is asked to close it only when closeAtServer is set;
        // listeners are told either way.
        if (closeAtServer) sfu.closeProducer(producer)
        controller.participantController.onPeerScreenSharedEnded(self)
        selfController.emitEvent(ShareStoppedCallback)
        true
    }

    /** Closes self's producers at the server and releases the local media. */
    override suspend fun leaveCall() {
        DyteLogger.info("DyteHive::leaveCall")
        try {
            // The share stops first, under its own lock. A failure closing any producer skips the
            // remaining closes, but the local release below still runs.
            stopShareScreen("leave call")
            listOfNotNull(micProducer, cameraProducer).forEach { sfu.closeProducer(it) }
        } catch (e: Exception) {
            DyteLogger.error("DyteHive::leaveCall::error", e)
        }
        // Ids and tracks are forgotten whatever the server did, so a later produceMedia starts
        // from nothing.
        micProducer = null
        cameraProducer = null
        audioTrack = null
        videoTrack = null
        mediaUtils.dispose()
        callStats.stopPingStats()
        callStats.sendDisconnectEvent()
    }
}
