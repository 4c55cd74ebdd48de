/*
 * Checks joinRoom, leaveRoom and release for a normal meeting against the server. A join enters
 * both the socket-service room and the room-node room, produces mic and camera, and sends a
 * callJoinBegin stat. A join while the socket service is down fails with Join_Room_Failed and
 * leaves no room peer. A leave closes the transports and removes the peer before release succeeds.
 */
package io.evbenor.core

import io.evbenor.callstats.CallStats
import io.evbenor.core.TestSupport.eventually
import io.evbenor.core.TestSupport.join
import io.evbenor.core.TestSupport.participant
import io.evbenor.core.TestSupport.server
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RoomTest {
    @Test
    fun `joinRoom joins both rooms and produces mic and camera`() {
        val meeting = server.addMeeting("Join")
        val controller = participant(meeting, "Ada")
        val peerId = controller.metaController.peerId

        assertNull(controller.join())

        assertEquals(meeting.uuid, controller.metaController.roomUuid)
        assertTrue(meeting.joinedPeers.any { it.peerId == peerId }, "socket-service room")
        // Exactly one room peer, this one, so the join registered once.
        assertEquals(listOf(peerId), server.roomPeers(meeting).map { it.id })
        eventually("mic and camera producers") {
            server.producersOf(peerId).map { it.kind }.sorted() == listOf("audio", "video")
        }
        eventually("the call-join stat") {
            // Matching on peerId keeps stats from other tests' peers from satisfying the check.
            CallStats.received.any { it.peerId == peerId && it.name == "callJoinBegin" }
        }
    }

    @Test
    fun `joinRoom fails with Join_Room_Failed when the socket service never connects`() {
        val meeting = server.addMeeting("Down")
        // The server is shared with every test, so the flag is restored in finally even when the
        // assertion fails.
        server.socketServiceUp = false
        try {
            val controller = participant(meeting, "Grace")
            val failed = CompletableDeferred<DyteError>()
            runBlocking {
                // joinRoom is launched instead of awaited, so the test can wait on the failure
                // callback with its own timeout and then cancel the join coroutine whether or not
                // it has returned.
                val join = launch { controller.joinRoom({}, { failed.complete(it) }) }
                assertEquals(MeetingErrorCodes.Join_Room_Failed.code, withTimeout(10_000) { failed.await() }.code)
                join.cancel()
            }
        } finally {
            server.socketServiceUp = true
        }
        // The failed join must not leave a peer in the room-node room.
        assertTrue(server.roomPeers(meeting).isEmpty())
    }

    @Test
    fun `leaveRoom closes the transports and leaves, release succeeds`() {
        val meeting = server.addMeeting("Leave")
        val controller = participant(meeting, "Linus")
        val peerId = controller.metaController.peerId
        val heard = CopyOnWriteArrayList<String>()
        controller.eventController.addListener(
            object : DyteMeetingRoomEventsListener {
                override fun onMeetingRoomLeaveCompleted() { heard += "left" }
            }
        )
        assertNull(controller.join())
        // Both producers must exist before the leave, so the empty checks afterwards show the
        // leave removed them.
        eventually("producers") { server.producersOf(peerId).size == 2 }

        runBlocking { controller.leaveRoom() }

        assertEquals(listOf("left"), heard)
        eventually("the peer gone from the server") {
            server.roomPeers(meeting).isEmpty() && server.transportsOf(peerId).isEmpty()
        }
        // release runs inside runBlocking, so isCompleted is already settled when it is read.
        val released = CompletableDeferred<Unit>()
        runBlocking { controller.release({ released.complete(Unit) }, {}) }
        assertTrue(released.isCompleted)
    }
}
