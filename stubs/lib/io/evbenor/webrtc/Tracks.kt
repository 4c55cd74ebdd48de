// Stand-in for the WebRTC library's tracks and streams: tracks with enabled flag, ready state,
// stop and a camera switch; no capture, no pixels.
package io.evbenor.webrtc

import java.util.UUID

sealed class MediaStreamTrackState {
    data object Live : MediaStreamTrackState()
    data object Ended : MediaStreamTrackState()
}

abstract class MediaStreamTrack(val kind: String, deviceId: String?) {
    val id: String = UUID.randomUUID().toString()

    var enabled: Boolean = true

    /** Id of the fake device the track comes from (see MediaDevices). */
    var deviceId: String? = deviceId
        protected set

    var state: MediaStreamTrackState = MediaStreamTrackState.Live
        private set

    fun stop() {
        state = MediaStreamTrackState.Ended
    }
}

class AudioStreamTrack(deviceId: String? = null) : MediaStreamTrack("audio", deviceId)

class VideoStreamTrack(deviceId: String? = null) : MediaStreamTrack("video", deviceId) {
    /** Switches to [deviceId], or with null to the next camera that MediaDevices lists. */
    suspend fun switchCamera(deviceId: String?) {
        val cameras = MediaDevices.enumerateDevices().filter { it.kind == "videoinput" }.map { it.deviceId }
        this.deviceId = deviceId ?: cameras[(cameras.indexOf(this.deviceId) + 1) % cameras.size]
    }
}

class MediaStream(val tracks: List<MediaStreamTrack>, val id: String = UUID.randomUUID().toString()) {
    fun release() = tracks.forEach { it.stop() }
}

val MediaStream.videoTracks: List<VideoStreamTrack> get() = tracks.filterIsInstance<VideoStreamTrack>()
val MediaStream.audioTracks: List<AudioStreamTrack> get() = tracks.filterIsInstance<AudioStreamTrack>()

val MediaStreamTrack.readyState: MediaStreamTrackState get() = state
