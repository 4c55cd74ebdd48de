/*
 * Supplies the JVM's user media. Camera and microphone come straight from the webrtc device layer,
 * while screen share goes through one display capture for the whole process. initiateScreenShare
 * asks for the display, stores the stream in DisplayCapture and then launches the media layer's
 * startShareScreen. terminateScreenShare asks the media layer to stop with a fixed reason, and
 * cleanupDisplay releases the stream and forgets it.
 */
package io.evbenor.core.media

import io.evbenor.core.controllers.SelfController
import io.evbenor.core.observability.DyteLogger
import io.evbenor.webrtc.MediaDevices
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamConstraintsBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** The JVM's user media. */
fun getUserMedia(): DyteUserMedia = JvmUserMedia()

/** A device has one screen, so every [JvmUserMedia] shares the one display capture. */
private object DisplayCapture {
    // Runs startShareScreen for initiateScreenShare, which cannot suspend itself. SupervisorJob
    // keeps one failed launch from cancelling later ones.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Volatile
    var stream: MediaStream? = null
}

internal class JvmUserMedia : DyteUserMedia {

    override suspend fun getUserMedia(streamConstraints: MediaStreamConstraintsBuilder.() -> Unit): MediaStream? =
        MediaDevices.getUserMedia(streamConstraints)

    override fun cleanupDisplay() {
        // The stream is released before the field is cleared, and a second call finds null and
        // does nothing.
        DisplayCapture.stream?.release()
        DisplayCapture.stream = null
    }

    /** The display stream ends when the share is stopped for the user. */
    override fun markScreenShareToStopAutomatically() {
        DyteLogger.info("JvmUserMedia::screen share stopped automatically")
        cleanupDisplay()
    }

    /** Asks for the screen; a declined capture is told to the self listeners as cancelled. */
    override fun initiateScreenShare(selfController: SelfController) {
        val stream = MediaDevices.getDisplayMedia()
        if (stream == null) {
            selfController.emitEvent(ShareCancelledCallback)
            return
        }
        // The stream is stored before the launch, so getScreenShareMediaStream already returns it
        // when startShareScreen runs.
        DisplayCapture.stream = stream
        DisplayCapture.scope.launch { selfController.sfuUtils?.startShareScreen() }
    }

    override suspend fun terminateScreenShare(selfController: SelfController) {
        selfController.sfuUtils?.stopShareScreen("stopped by user")
    }

    override fun getScreenShareMediaStream(): MediaStream? = DisplayCapture.stream
}
