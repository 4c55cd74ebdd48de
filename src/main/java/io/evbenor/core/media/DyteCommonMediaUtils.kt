/*
 * Hands out camera, microphone and screen-share streams from the WebRTC layer. It keeps the camera
 * and microphone streams and reuses each one while its first track is live. getVideoStream and
 * getAudioStream block the calling thread with runBlocking while DyteUserMedia.getUserMedia fills
 * the stored streams. The create*Track methods keep the first track of those streams, and stop,
 * resume and switch then act on the kept tracks. Device lists come from
 * MediaDevices.enumerateDevices, and the selected device is found by matching a kept track's
 * deviceId.
 */
package io.evbenor.core.media

import io.evbenor.core.controllers.SelfController
import io.evbenor.core.models.AudioDeviceType
import io.evbenor.core.models.DyteAudioDevice
import io.evbenor.core.models.DyteVideoDevice
import io.evbenor.core.models.VideoDeviceType
import io.evbenor.core.observability.DyteLogger
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.MediaDevices
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrackState
import io.evbenor.webrtc.VideoStreamTrack
import io.evbenor.webrtc.WebRtc
import io.evbenor.webrtc.audioTracks
import io.evbenor.webrtc.readyState
import io.evbenor.webrtc.videoTracks
import kotlinx.coroutines.runBlocking

/**
 * The two constructor flags go only to WebRtc.initialize, which runs once per instance.
 */
internal class DyteCommonMediaUtils(
    forceSoftwareEncoder: Boolean,
    forceSoftwareDecoder: Boolean
) : IDyteCommonMediaUtils {
    /**
     * Only the exact value "iOS" picks the iOS video callback; the default and any other value use
     * videoUserMediaCallback.
     */
    private var platform = "android"
    private var audioTrack: AudioStreamTrack? = null
    private var videoTrack: VideoStreamTrack? = null
    private var screenshareTrack: VideoStreamTrack? = null
    private var videoMediaStream: MediaStream? = null
    private var audioMediaStream: MediaStream? = null
    private var screenshareStream: MediaStream? = null
    /**
     * Set to true in init and flipped on each camera switch that goes through; it is not read back
     * from the device.
     */
    internal var cameraFacingUser: Boolean = false

    init {
        try {
            WebRtc.initialize(forceSoftwareEncoder, forceSoftwareDecoder)
        } catch (e: Exception) {
            // A failed initialize is only printed, so the instance is still built.
            e.printStackTrace()
        }
        cameraFacingUser = true
    }

    override fun getVideoStream(): MediaStream? {
        // Reuse needs the stored stream's first video track to be Live; first() requires that a
        // stored stream has at least one video track.
        if (videoMediaStream != null && videoMediaStream?.videoTracks?.first()
                ?.readyState is MediaStreamTrackState.Live
        ) {
            DyteLogger.debug("DyteCommonMediaUtils::getVideoStream::getUserMedia::stream_exists")
            return videoMediaStream!!
        }

        DyteLogger.debug("DyteCommonMediaUtils::getVideoStream::getUserMedia")
        // If neither the front nor the back camera is found, no request is made and the stored
        // value is returned as is, which may be null or a stream that is no longer live.
        val cameraExists = runBlocking {
            listOf(
                DeviceType.FRONT_CAMERA,
                DeviceType.BACK_CAMERA
            ).any { MediaUtils.getCamera(it) != null }
        }
        if (cameraExists) {
            runBlocking {
                try {
                    videoMediaStream = if (platform == "iOS") {
                        DyteUserMedia.getUserMedia(
                            iosVideoUserMediaCallback(
                                this@DyteCommonMediaUtils
                            )
                        )
                    } else {
                        DyteUserMedia.getUserMedia(
                            videoUserMediaCallback(
                                this@DyteCommonMediaUtils
                            )
                        )
                    }
                    DyteLogger.debug("DyteCommonMediaUtils::getVideoStream::getUserMedia::success")
                } catch (e: Exception) {
                    // getUserMedia threw before the assignment, so the earlier stream stays and is
                    // returned below.
                    DyteLogger.error("DyteCommonMediaUtils::getVideoStream::getUserMedia::error", e)
                }
            }
        }
        return videoMediaStream
    }


    override fun getAudioStream(): MediaStream? {
        if (audioMediaStream != null && audioMediaStream?.audioTracks?.first()
                ?.readyState is MediaStreamTrackState.Live
        ) {
            DyteLogger.debug("DyteCommonMediaUtils::getAudioStream::stream_exists")
            return audioMediaStream!!
        }
        DyteLogger.debug("DyteCommonMediaUtils::getAudioStream::getUserMedia")
        // Unlike video, no device check is made before the microphone request.
        runBlocking {
            try {
                audioMediaStream = DyteUserMedia.getUserMedia(audioUserMediaCallback())
                DyteLogger.debug("DyteCommonMediaUtils::getAudioStream::getUserMedia::success")
            } catch (e: Exception) {
                DyteLogger.error("DyteCommonMediaUtils::getAudioStream::getUserMedia::error", e)
            }
        }
        return audioMediaStream
    }

    override fun createAudioTrack(): AudioStreamTrack? {
        DyteLogger.info("DyteCommonMediaUtils::createAudioTrack")
        // The stored track is replaced even when the stream is null, so a failed request leaves
        // audioTrack null.
        audioTrack = getAudioStream()?.audioTracks?.first()
        return audioTrack
    }

    override fun createVideoTrack(): VideoStreamTrack? {
        DyteLogger.info("DyteCommonMediaUtils::createVideoTrack")
        videoTrack = getVideoStream()?.videoTracks?.first()
        return videoTrack
    }

    override fun stopVideo() {
        // This only disables the track; it is not released, so resumeVideo can enable the same
        // track again.
        videoTrack?.enabled = false
        DyteLogger.info("DyteCommonMediaUtils | video stopped")
    }

    override fun stopAudio() {
        audioTrack?.enabled = false
        DyteLogger.info("DyteCommonMediaUtils | audio stopped")
    }

    override fun getScreenShareStream(selfController: SelfController): Pair<VideoStreamTrack, MediaStream>? {

        DyteLogger.debug("DyteCommonMediaUtils::getScreenshareStream")

        try {
            // Each call asks for a new screen-share stream and overwrites the stored one.
            screenshareStream = DyteUserMedia.getScreenShareMediaStream()
            DyteLogger.info("DyteCommonMediaUtils::getScreenshareStream::gotScreenShareMediaStream")

            screenshareStream?.let {
                DyteLogger.debug("DyteCommonMediaUtils::getScreenShareStream::success")
                // An empty track list or a null track throws here and is caught below, so the
                // method returns null.
                val track: VideoStreamTrack = screenshareStream?.videoTracks?.first()!!
                return Pair(track, screenshareStream!!)
            }
                ?: DyteLogger.debug("DyteCommonMediaUtils::getScreenShareStream::mediaStream is null")

        } catch (e: Exception) {
            DyteLogger.error("DyteCommonMediaUtils::getScreenshareStream::getUserMedia::error", e);
        }
        return null
    }

    override fun cleanupScreenshare() {
        screenshareStream = null
        // Only the reference is dropped here; the display capture is cleaned up by DyteUserMedia.
        DyteUserMedia.cleanupDisplay()
    }

    override fun resumeVideo() {
        videoTrack?.enabled = true
        DyteLogger.debug("DyteCommonMediaUtils | video resumed")
    }

    override fun switchCamera(deviceId: String?) {
        runBlocking {
            // The switch runs only while the video track exists and is enabled; a stopped or
            // missing track leaves the camera and cameraFacingUser as they are.
            if (videoTrack?.enabled == true) {
                DyteLogger.info("DyteCommonMediaUtils | switchCamera | switching camera")
                videoTrack?.switchCamera(deviceId)
                cameraFacingUser = !cameraFacingUser
            } else {
                DyteLogger.info("DyteCommonMediaUtils | switchCamera | video track is not enabled, not switching camera")
            }
        }
    }

    override fun dispose() {
        // All releases share one try, so if the video release throws, the audio and screen-share
        // releases are skipped, but the fields below are still cleared.
        try {
            stopVideo()
            stopAudio()
            videoMediaStream?.release()
            audioMediaStream?.release()
            screenshareStream?.release()
        } catch (e: Exception) {
            DyteLogger.warn("DyteCommonMediaUtils | dispose mediaStream release failed", e)
        }
        videoMediaStream = null
        audioMediaStream = null;
        screenshareStream = null;
        DyteLogger.info("DyteCommonMediaUtils | audio/video streams disposed")
    }

    override fun onCameraClosed() {
        // Clearing the track makes the next getVideoTrack call build a new one through
        // createVideoTrack.
        videoTrack = null
    }

    override fun getVideoTrack(): VideoStreamTrack? {
        // A null or Ended track is rebuilt; any other state, including a disabled track, is
        // returned as is.
        return if (videoTrack == null || videoTrack?.readyState is MediaStreamTrackState.Ended) {
            createVideoTrack()
        } else {
            videoTrack
        }
    }

    override fun setPlatform(platform: String) {
        this.platform = platform
    }

    // The devices come from the platform's device list; a chosen speaker is only remembered.
    private var selectedAudioDevice: DyteAudioDevice? = null

    override fun getAudioDevices(): List<DyteAudioDevice> =
        MediaDevices.enumerateDevices().filter { it.kind.startsWith("audio") }.map {
            // Any kind that starts with "audio" and is not "audioinput", such as "audiooutput",
            // counts as a speaker.
            val type = if (it.kind == "audioinput") AudioDeviceType.MICROPHONE else AudioDeviceType.SPEAKER
            DyteAudioDevice(it.deviceId, type)
        }

    override fun setAudioDevice(device: DyteAudioDevice) {
        selectedAudioDevice = device
    }

    override fun getSelectedAudioDevice(): DyteAudioDevice? =
        selectedAudioDevice ?: audioTrack?.deviceId?.let { id -> getAudioDevices().find { it.id == id } }

    override fun getVideoDevices(): List<DyteVideoDevice> =
        MediaDevices.enumerateDevices().filter { it.kind == "videoinput" }.map {
            DyteVideoDevice(it.deviceId, if (isBackCamera(it)) VideoDeviceType.REAR else VideoDeviceType.FRONT)
        }

    /**
     * Uses the same enabled check as switchCamera, so the choice is dropped while video is
     * stopped.
     */
    override fun setVideoDevice(device: DyteVideoDevice) = switchCamera(device.id)

    override fun getSelectedVideoDevice(): DyteVideoDevice? =
        videoTrack?.deviceId?.let { id -> getVideoDevices().find { it.id == id } }
}
