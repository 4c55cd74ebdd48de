/*
 * Bridges the media stack to the library. The stats and mediasoup log sinks forward each line at
 * debug level with a prefix, MediaUtils picks a camera by its label, and the constraint builders
 * return the lambdas that getUserMedia applies for the camera and the microphone.
 */
package io.evbenor.core.media

import io.evbenor.callstats.CallStatsObserver
import io.evbenor.core.observability.DyteLogger
import io.evbenor.media.Logger
import io.evbenor.webrtc.MediaDeviceInfo
import io.evbenor.webrtc.MediaDevices
import io.evbenor.webrtc.MediaStreamConstraintsBuilder

/** Writes what the stats client records to the library's log. */
class DyteCallStatsObserver : CallStatsObserver {
    override fun onEvent(name: String) {
        DyteLogger.debug("CallStats::$name")
    }
}

/** Writes the mediasoup client's log lines to the library's log. */
class MediasoupLogger : Logger {
    override fun log(message: String) {
        DyteLogger.debug("Mediasoup::$message")
    }
}

enum class DeviceType { FRONT_CAMERA, BACK_CAMERA }

/**
 * Enumerates devices on every call. FRONT_CAMERA takes the first video input whose label lacks
 * "back", and BACK_CAMERA the first whose label has it, so a camera labelled "Rear" counts as
 * front.
 */
object MediaUtils {
    /** The camera of that type among the device's video inputs, or null when it has none. */
    suspend fun getCamera(type: DeviceType): MediaDeviceInfo? =
        MediaDevices.enumerateDevices()
            .filter { it.kind == "videoinput" }
            .firstOrNull { isBackCamera(it) == (type == DeviceType.BACK_CAMERA) }
}

/**
 * Case is ignored, so "Back Camera" and "BACK" both match.
 */
internal fun isBackCamera(device: MediaDeviceInfo): Boolean = device.label.contains("back", ignoreCase = true)

/** Camera constraints for iOS, which needs nothing beyond the other platforms' ones. */
internal fun iosVideoUserMediaCallback(mediaUtils: DyteCommonMediaUtils): MediaStreamConstraintsBuilder.() -> Unit =
    videoUserMediaCallback(mediaUtils)

/** Camera constraints for the other platforms. */
internal fun videoUserMediaCallback(mediaUtils: DyteCommonMediaUtils): MediaStreamConstraintsBuilder.() -> Unit = {
    video = true
    facingUser = mediaUtils.cameraFacingUser
}

/** Microphone constraints. */
internal fun audioUserMediaCallback(): MediaStreamConstraintsBuilder.() -> Unit = {
    audio = true
}
