/*
 * Exercises self media through selfController and remote media between two joined peers, checking
 * the outcome on the server's producers and consumers. Before join, the enable and disable calls
 * are checked on the self flags alone. After join, each change reaches the server a moment later,
 * so those checks poll with eventually. Refusals are read from the Result that the enable calls
 * return, and screen-share outcomes from the DyteSelfEventsListener callbacks.
 */
package io.evbenor.core

import io.evbenor.core.TestSupport.eventually
import io.evbenor.core.TestSupport.join
import io.evbenor.core.TestSupport.participant
import io.evbenor.core.TestSupport.server
import io.evbenor.core.controllers.Controller
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.models.VideoDeviceType
import io.evbenor.core.platform.JvmPlatformUtilsProvider
import io.evbenor.webrtc.MediaDevices
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MediaTest {
    /**
     * Camera producers only: video kind and not marked as a screen share, looked up by the peer id
     * current at call time.
     */
    private fun Controller.videoProducers() =
        server.producersOf(metaController.peerId).filter { it.kind == "video" && !it.screenShare }

    /**
     * The other peer's entry as this controller sees it; single fails unless exactly one joined
     * entry has that peer id.
     */
    private fun Controller.remote(other: Controller) =
        participants.joined.single { it.id == other.metaController.peerId }

    @Test
    fun `self audio and video go off and on before and after join`() {
        val controller = participant(server.addMeeting("Self media"), "Ada")
        val self = controller.selfController
        runBlocking {
            self.disableAudio()
            self.disableVideo()
            assertFalse(controller.self.audioEnabled || controller.self.videoEnabled)
            self.enableAudio()
            self.enableVideo()
            assertTrue(controller.self.audioEnabled && controller.self.videoEnabled)
        }
        assertNull(controller.join())
        // The camera producer appears on the server after join returns, so the check is polled.
        eventually("the camera producer") { controller.videoProducers().size == 1 }

        runBlocking { self.disableVideo() }
        eventually("the camera producer closed") { controller.videoProducers().isEmpty() }
        runBlocking { self.enableVideo() }
        eventually("a new camera producer") { controller.videoProducers().size == 1 }
        // Unlike video, whose producer is closed and recreated, audio is checked through the local
        // audioEnabled flag.
        runBlocking { self.disableAudio() }
        eventually("audio muted by the server's echo") { !controller.self.audioEnabled }
        runBlocking { self.enableAudio() }
        eventually("audio unmuted by the server's echo") { controller.self.audioEnabled }

        assertNotNull(self.getSelfPreview().track)
        // The platform lists a front camera and then a rear one, so selecting the last device
        // selects the rear camera. Audio selection is checked by equality with the chosen device.
        assertEquals(listOf(VideoDeviceType.FRONT, VideoDeviceType.REAR), self.getVideoDevices().map { it.type })
        self.setDevice(self.getVideoDevices().last())
        assertEquals(VideoDeviceType.REAR, self.getSelectedVideoDevice()?.type)
        self.setDevice(self.getAudioDevices().last())
        assertEquals(self.getAudioDevices().last(), self.getSelectedAudioDevice())
    }

    @Test
    fun `self media refusals`() {
        val meeting = server.addMeeting("Refusals")
        // In an AUDIO_ROOM view with video off, enabling video fails with
        // Video_Prod_Not_Supported, and getSelfPreview throws IllegalStateException.
        val audioRoom = participant(meeting, "Audio room", viewType = "AUDIO_ROOM", video = false).selfController
        // Built on a platform provider given two false flags; enableAudio and enableVideo must
        // fail with the Not_Permitted codes.
        val denied = participant(
            meeting,
            "Denied",
            JvmPlatformUtilsProvider(false, false),
            audio = false,
            video = false,
        ).selfController
        // With canPublish = false, the same calls fail with the Not_Allowed codes instead.
        val notAllowed = participant(
            meeting,
            "Not allowed",
            audio = false,
            video = false,
            canPublish = false,
        ).selfController
        // If an enable call succeeded, the cast to Result.Failure would throw ClassCastException,
        // which also fails the test.
        fun code(result: Result<Unit, DyteError>) = ((result as Result.Failure).error).code
        runBlocking {
            assertEquals(SelfErrorCodes.Video_Prod_Not_Supported.code, code(audioRoom.enableVideo()))
            assertEquals(SelfErrorCodes.Audio_Not_Permitted.code, code(denied.enableAudio()))
            assertEquals(SelfErrorCodes.Video_Not_Permitted.code, code(denied.enableVideo()))
            assertEquals(SelfErrorCodes.Audio_Not_Allowed.code, code(notAllowed.enableAudio()))
            assertEquals(SelfErrorCodes.Video_Not_Allowed.code, code(notAllowed.enableVideo()))
        }
        assertFailsWith<IllegalStateException> { audioRoom.getSelfPreview() }
    }

    @Test
    fun `screen share starts and stops within its limits`() {
        val meeting = server.addMeeting("Screen share")
        val controller = participant(meeting, "Grace")
        val offStage = participant(meeting, "Off stage", canPublish = false)
        val heard = CopyOnWriteArrayList<String>()
        controller.selfController.addListener(
            object : DyteSelfEventsListener {
                override fun onScreenShareStarted() { heard += "started" }
                override fun onScreenShareStopped() { heard += "stopped" }
                override fun onScreenShareStartFailed(reason: String) { heard += "failed: $reason" }
            }
        )
        assertNull(controller.join())
        assertNull(offStage.join())
        val peerId = controller.metaController.peerId
        fun shares() = server.producersOf(peerId).filter { it.screenShare }

        // With display capture turned off, the first share fails with the reason cancelled by
        // user. The flag is set back in finally so the next share, and later tests, can capture.
        MediaDevices.displayCaptureAllowed = false
        try { controller.selfController.enableScreenshare() } finally { MediaDevices.displayCaptureAllowed = true }
        controller.selfController.enableScreenshare()
        eventually("the screen-share producer") { shares().size == 1 && "started" in heard }
        // A second start while already sharing, and a start by a peer that cannot publish, must
        // add no event and no producer. The exact event list and the offStage check confirm both.
        controller.selfController.enableScreenshare()
        offStage.selfController.enableScreenshare()
        runBlocking { controller.selfController.disableScreenshare() }
        eventually("the screen share stopped") { shares().isEmpty() && "stopped" in heard }

        // Exactly three events: the refused start, then one start and one stop.
        assertEquals(listOf("failed: cancelled by user", "started", "stopped"), heard)
        assertTrue(server.producersOf(offStage.metaController.peerId).none { it.screenShare })
    }

    @Test
    fun `remote video and screen share reach the other peer`() {
        val meeting = server.addMeeting("Remote media")
        val a = participant(meeting, "A")
        val b = participant(meeting, "B")
        assertNull(a.join())
        assertNull(b.join())

        // Remote media arrives only after both joins settle, so B's track and video flag at A are
        // polled.
        eventually("B's video at A") { a.remote(b).videoTrack != null && a.remote(b).videoEnabled }
        eventually("A's video at B") { b.remote(a).videoTrack != null }
        b.selfController.enableScreenshare()
        eventually("B's screen share at A") { a.remote(b).screenShareTrack != null }
        runBlocking { b.selfController.disableScreenshare() }
        eventually("B's screen-share consumer at A ended") { a.remote(b).screenShareTrack == null }
        // The consumer count is taken now, so after B disables video exactly one consumer at A,
        // the camera one, must be gone.
        val consumers = server.consumersOf(a.metaController.peerId).size
        runBlocking { b.selfController.disableVideo() }
        eventually("B's camera consumer at A closed") {
            server.consumersOf(a.metaController.peerId).size == consumers - 1
        }
    }
}
