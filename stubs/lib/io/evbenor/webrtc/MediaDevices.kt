// Stand-in for the WebRTC library's device access: a fixed set of fake devices, streams made of
// tracks of the kinds asked for, and the few parameter classes the signalling passes around.
package io.evbenor.webrtc

class MediaStreamConstraintsBuilder {
    var audio: Boolean = false
    var video: Boolean = false
    var videoDeviceId: String? = null
    var facingUser: Boolean = true
}

data class MediaDeviceInfo(val deviceId: String, val kind: String, val label: String)

object MediaDevices {
    /** Tests set this to false to decline screen capture. */
    @Volatile
    var displayCaptureAllowed: Boolean = true

    private val devices = listOf(
        MediaDeviceInfo("front-camera", "videoinput", "Front camera"),
        MediaDeviceInfo("back-camera", "videoinput", "Back camera"),
        MediaDeviceInfo("microphone", "audioinput", "Microphone"),
        MediaDeviceInfo("speaker", "audiooutput", "Speaker"),
    )

    fun enumerateDevices(): List<MediaDeviceInfo> = devices

    fun getUserMedia(constraints: MediaStreamConstraintsBuilder.() -> Unit): MediaStream {
        val c = MediaStreamConstraintsBuilder().apply(constraints)
        val tracks = buildList {
            if (c.audio) add(AudioStreamTrack(devices.first { it.kind == "audioinput" }.deviceId))
            if (c.video) add(VideoStreamTrack(c.videoDeviceId ?: if (c.facingUser) "front-camera" else "back-camera"))
        }
        return MediaStream(tracks)
    }

    fun getDisplayMedia(): MediaStream? =
        if (displayCaptureAllowed) MediaStream(listOf(VideoStreamTrack("screen"))) else null
}

object WebRtc {
    fun initialize(forceSoftwareEncoder: Boolean, forceSoftwareDecoder: Boolean) {
        // No encoders or decoders to set up: the stand-in sends no RTP.
    }
}

class CommonRtpEncodingParameters {
    var ssrc: Long? = null
    var active: Boolean = true
    var scaleResolutionDownBy: Double? = null
}

data class IceServer(val urls: List<String>, val username: String, val password: String)
