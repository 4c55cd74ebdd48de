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

    // The setter is renamed on the JVM so that setEnabled(Boolean) below can sit beside it.
    @set:JvmName("updateEnabled")
    var enabled: Boolean = true

    /** Id of the fake device the track comes from (see MediaDevices). */
    var deviceId: String? = deviceId
        protected set

    var state: MediaStreamTrackState = MediaStreamTrackState.Live
        private set

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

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

// The three forms share one JVM signature, hence the @JvmName on two of them.
val MediaStreamTrack.readyState: MediaStreamTrackState get() = state

@JvmName("readyStateOf")
fun MediaStreamTrack.getReadyState(): MediaStreamTrackState = state

@JvmName("readyStateOfTrack")
fun getReadyState(track: MediaStreamTrack): MediaStreamTrackState = track.state
