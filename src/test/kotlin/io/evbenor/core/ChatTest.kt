/*
 * Checks how a controller created with the CHAT view type behaves against the shared server. Init
 * leaves the media, recording and plugin members unset. joinRoom enters only the socket-service
 * room, fills the participant list and loads chat channels. leaveRoom and release take the peer
 * off the socket service. Each test makes its own meeting, so peers from other tests never appear
 * in its lists.
 */
package io.evbenor.core

import io.evbenor.core.TestSupport.eventually
import io.evbenor.core.TestSupport.join
import io.evbenor.core.TestSupport.participant
import io.evbenor.core.TestSupport.server
import io.evbenor.core.chat.ChatEvents
import io.evbenor.core.chat.channel.DyteChatChannel
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.stubserver.chatChannels
import kotlinx.coroutines.runBlocking
import socket.chat.ChatChannel
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ChatTest {
    @Test
    fun `init of a chat meeting builds no media objects`() {
        val controller = participant(server.addMeeting("Chat init"), "Ada", viewType = "CHAT")

        assertEquals(DyteMeetingType.CHAT, controller.metaController.meetingType)
        // Reading an unassigned lateinit member throws UninitializedPropertyAccessException, so
        // these three checks prove that init assigned none of the SFU utilities, recording or
        // plugins for a chat meeting.
        assertFailsWith<UninitializedPropertyAccessException> { controller._sfuUtils }
        assertFailsWith<UninitializedPropertyAccessException> { controller.recording }
        assertFailsWith<UninitializedPropertyAccessException> { controller.plugins }
        assertTrue(controller.chat.getChatChannelController()!!.channels.isEmpty())
    }

    @Test
    fun `joinRoom of a chat meeting joins the socket-service room, fills participants and loads channels`() {
        val meeting = server.addMeeting("Chat join")
        // The channel is added to the meeting before anyone joins, so Bob's list can only have
        // been filled from the server during his join.
        meeting.chatChannels += ChatChannel("c1", "general")
        val ada = participant(meeting, "Ada", viewType = "CHAT")
        // Ada joins first, so Bob's joined participants should hold exactly one peer: Ada and not
        // Bob himself.
        assertNull(ada.join())
        val bob = participant(meeting, "Bob", viewType = "CHAT")
        val heard = CopyOnWriteArrayList<String>()
        // CopyOnWriteArrayList tolerates the callbacks arriving on a thread other than the test's,
        // and the listener is in place before the join so both events are caught in order.
        bob.eventController.addListener(
            object : DyteMeetingRoomEventsListener {
                override fun onMeetingRoomJoinStarted() { heard += "started" }
                override fun onMeetingRoomJoinCompleted() { heard += "joined" }
            }
        )

        assertNull(bob.join())

        assertEquals(listOf("started", "joined"), heard)
        assertTrue(meeting.joinedPeers.any { it.peerId == bob.metaController.peerId })
        assertEquals(listOf(ada.metaController.peerId), bob.participants.joined.map { it.id })
        assertEquals(listOf(DyteChatChannel("c1", "general")), bob.chat.getChatChannelController()!!.channels)
        // A chat meeting never enters the room-node room, so the room peers stay empty even after
        // two joins.
        assertTrue(server.roomPeers(meeting).isEmpty(), "no room-node join")

        // The real GET_CHAT_CHANNELS handler is saved and put back in finally, so later tests on
        // the shared server get normal channel replies even when the assertion throws.
        val handler = server.socketServiceHandlers.getValue(ChatEvents.GET_CHAT_CHANNELS)
        // With these fixed bytes as the channel reply, Carl's join must return the
        // Join_Chat_Room_Failed error.
        server.socketServiceHandlers[ChatEvents.GET_CHAT_CHANNELS] = { byteArrayOf(10, 5) }
        try {
            val carl = participant(meeting, "Carl", viewType = "CHAT")
            assertEquals(MeetingErrorCodes.Join_Chat_Room_Failed.code, carl.join()?.code)
        } finally {
            server.socketServiceHandlers[ChatEvents.GET_CHAT_CHANNELS] = handler
        }
    }

    @Test
    fun `leaveRoom and release of a chat meeting`() {
        val meeting = server.addMeeting("Chat leave")
        val ada = participant(meeting, "Ada", viewType = "CHAT")
        val bob = participant(meeting, "Bob", viewType = "CHAT")
        assertNull(ada.join())
        assertNull(bob.join())
        val heard = CopyOnWriteArrayList<String>()
        ada.eventController.addListener(
            object : DyteMeetingRoomEventsListener {
                override fun onMeetingRoomLeaveCompleted() { heard += "left" }
            }
        )

        runBlocking { ada.leaveRoom() }

        assertEquals(listOf("left"), heard)
        // The leave event is asserted at once, but the server may drop the socket-service peer
        // only after leaveRoom returns, so that part is polled.
        eventually("Ada off the socket service") { ada.metaController.peerId !in server.socketServicePeers }
        var released = false
        // release takes a success and a failure callback, and runBlocking waits for it to return,
        // so the plain flag can be read straight afterwards.
        runBlocking { bob.release({ released = true }, {}) }
        assertTrue(released)
        eventually("Bob off the socket service") { bob.metaController.peerId !in server.socketServicePeers }
    }
}
