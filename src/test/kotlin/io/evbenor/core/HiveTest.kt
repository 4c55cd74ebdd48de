/*
 * Runs controllers in meetings created with useHive and checks them against the server's hive
 * state. Init connects only the socket service. Join enters the hive room and produces audio and
 * video. Self media calls pause, remove or add producers. A dropped socket-service connection
 * leads to a rejoin under a new peer id, and leave and release take peers off. The private
 * extensions read the peer id from metaController on every call and look up that peer's producers
 * on server.hive, so each check follows a change of peer id.
 */
package io.evbenor.core

import io.evbenor.core.TestSupport.eventually
import io.evbenor.core.TestSupport.join
import io.evbenor.core.TestSupport.participant
import io.evbenor.core.TestSupport.server
import io.evbenor.core.controllers.Controller
import io.evbenor.core.controllers.HiveController
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.media.DyteHive
import io.evbenor.stubserver.hive
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class HiveTest {
    /**
     * A getter, not a stored value, so after a rejoin it returns the new peer id rather than the
     * one from join time.
     */
    private val Controller.peerId get() = metaController.peerId

    private fun Controller.producers() = server.hive.producersOf(peerId)

    /**
     * Camera producers are the video producers that are not screen shares; this list is empty
     * while the camera is disabled.
     */
    private fun Controller.camera() = producers().filter { it.kind == "video" && !it.screenShare }

    @Test
    fun `init of a hive meeting connects only the socket service`() {
        val controller = participant(server.addMeeting("Hive init", useHive = true), "Ada")
        // A hive meeting gets DyteHive as its SFU utilities and HiveController as its room-node
        // controller.
        assertTrue(controller.sfuUtils is DyteHive && controller.roomNodeController is HiveController)
        eventually("the socket service connected") { controller.peerId in server.socketServicePeers }
        // The peer is polled onto the socket service first, so its absence from roomNodePeers
        // shows no room-node connection was made.
        assertFalse(controller.peerId in server.roomNodePeers)
    }

    @Test
    fun `join enters the hive room and produces mic and camera`() {
        val meeting = server.addMeeting("Hive join", useHive = true)
        val a = participant(meeting, "A")
        val b = participant(meeting, "B")
        assertNull(a.join())
        assertNull(b.join())
        assertEquals(setOf(a.peerId, b.peerId), server.hive.peers(meeting).map { it.id }.toSet())
        assertEquals(setOf(a.peerId, b.peerId), meeting.joinedPeers.map { it.peerId }.toSet())
        // Sorted so the check does not depend on which producer was created first.
        assertEquals(listOf("audio", "video"), a.producers().map { it.kind }.sorted())
        // Both producers start unpaused, and neither is a screen share.
        assertTrue(a.producers().none { it.paused || it.screenShare })
        // B lists only A as joined; its own peer is never in its participants' joined list.
        assertEquals(listOf(a.peerId), b.participants.joined.map { it.id })
    }

    @Test
    fun `self media in a joined hive meeting changes the producers`() {
        val controller = participant(server.addMeeting("Hive media", useHive = true), "Grace")
        val self = controller.selfController
        val heard = CopyOnWriteArrayList<String>()
        self.addListener(
            object : DyteSelfEventsListener {
                override fun onScreenShareStarted() { heard += "started" }
                override fun onScreenShareStopped() { heard += "stopped" }
            }
        )
        assertNull(controller.join())
        // A local function so each call looks up the current audio producer; single fails if there
        // is none or more than one.
        fun mic() = controller.producers().single { it.kind == "audio" }

        runBlocking { self.disableAudio() }
        // Disabling audio pauses the existing mic producer, while disabling video removes the
        // camera producer entirely, as the next checks show.
        assertTrue(mic().paused && !controller.self.audioEnabled)
        runBlocking { self.enableAudio() }
        assertTrue(!mic().paused && controller.self.audioEnabled)
        runBlocking { self.disableVideo() }
        assertTrue(controller.camera().isEmpty())
        runBlocking { self.enableVideo() }
        assertEquals(1, controller.camera().size)

        self.enableScreenshare()
        eventually("the screen share") { controller.producers().any { it.screenShare } && "started" in heard }
        // The server ends the share on its own side, and the client must notice, clear
        // screenShareTrack and fire onScreenShareStopped without any call from the test.
        server.hive.disconnectScreenShare(controller.peerId)
        eventually("the share stopped by itself") { "stopped" in heard && controller.self.screenShareTrack == null }
        assertTrue(controller.producers().none { it.screenShare })
        assertEquals(listOf("started", "stopped"), heard)
    }

    @Test
    fun `a dropped socket-service connection rejoins the hive room under a new peer id`() {
        val meeting = server.addMeeting("Hive reconnect", useHive = true)
        val controller = participant(meeting, "Ada")
        assertNull(controller.join())
        val old = controller.peerId

        // Dropping only the socket-service connection is enough to make the client rejoin the hive
        // room.
        server.dropSocketService(old)

        eventually("the rejoin") {
            controller.peerId != old && server.hive.peers(meeting).map { it.id } == listOf(controller.peerId) &&
                controller.producers().map { it.kind }.sorted() == listOf("audio", "video")
        }
        // No producers are left under the old id, and self.id follows the new peer id.
        assertTrue(server.hive.producersOf(old).isEmpty())
        assertEquals(controller.peerId, controller.self.id)
    }

    @Test
    fun `leave and release`() {
        val meeting = server.addMeeting("Hive leave", useHive = true)
        val a = participant(meeting, "A")
        val b = participant(meeting, "B")
        assertNull(a.join())
        assertNull(b.join())

        runBlocking { a.leaveRoom() }
        eventually("A gone") {
            a.peerId !in server.socketServicePeers && server.hive.peers(meeting).map { it.id } == listOf(b.peerId)
        }
        assertTrue(a.producers().isEmpty())

        // Starts as a marker string. The success callback sets it to null and the failure callback
        // stores its argument, so assertNull proves that success ran last.
        var released: Any? = "no callback"
        runBlocking { b.release({ released = null }, { released = it }) }
        assertNull(released)
        eventually("B gone") { b.peerId !in server.socketServicePeers && server.hive.peers(meeting).isEmpty() }
        assertTrue(b.producers().isEmpty())
    }
}
