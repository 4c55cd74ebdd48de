/*
 * Checks Controller.init against the server. V1 and V2 meeting info both set the meeting title and
 * self name and connect the sockets. Each kind of init error reaches the failure callback with its
 * own code, and getRoomUuid returns the meeting's uuid. initAndWait turns the ok and fail
 * callbacks into a single result: null on success and the error otherwise. That is why successful
 * inits are wrapped in assertNull and failing ones are compared by error code.
 */
package io.evbenor.core

import io.evbenor.core.TestSupport.eventually
import io.evbenor.core.TestSupport.initAndWait
import io.evbenor.core.TestSupport.newController
import io.evbenor.core.TestSupport.server
import io.evbenor.core.listeners.DyteConnectionEventListener
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.stubserver.StubServer
import kotlinx.coroutines.runBlocking
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class InitTest {
    @Test
    fun `init from V2 meeting info connects both sockets`() {
        val meeting = server.addMeeting("Weekly sync")
        val token = server.issueToken(server.addParticipant(meeting, "Ada"))
        val controller = newController()
        val heard = CopyOnWriteArrayList<String>()
        controller.eventController.addListener(
            object : DyteMeetingRoomEventsListener {
                override fun onMeetingInitStarted() { heard += "init started" }
                override fun onMeetingInitCompleted() { heard += "init completed" }
            }
        )
        // Connection events come through socketController, apart from the room events on
        // eventController, yet both write to the same list.
        controller.socketController.addListener(
            object : DyteConnectionEventListener {
                override fun onConnectedToMeetingRoom() { heard += "connected" }
            }
        )

        assertNull(controller.initAndWait { ok, fail ->
            init(DyteMeetingInfoV2(token, true, true, server.baseUrl), ok, fail)
        })

        assertEquals("Weekly sync", controller.metaController.meetingTitle)
        assertEquals("Ada", controller.self.name)
        // The connected event can land after init has completed, so it is polled. The init events
        // must already be present.
        eventually("the connected event") { "connected" in heard }
        // Filtering to the init events keeps the order check independent of where connected falls
        // in the shared list.
        assertEquals(listOf("init started", "init completed"), heard.filter { it.startsWith("init") })
        val peerId = controller.metaController.peerId
        eventually("both sockets at the server") {
            peerId in server.roomNodePeers && peerId in server.socketServicePeers
        }
    }

    @Test
    fun `init from V1 meeting info uses the room name`() {
        val meeting = server.addMeeting("Design review")
        // With v2 = false, the room name is taken from the meeting info and not from the token, so
        // the V1 info passes meeting.roomName.
        val token = server.issueToken(server.addParticipant(meeting, "Grace"), v2 = false)
        val controller = newController()

        assertNull(controller.initAndWait { ok, fail ->
            init(DyteMeetingInfo(meeting.roomName, token, false, false, server.baseUrl), ok, fail)
        })

        assertEquals("Design review", controller.metaController.meetingTitle)
        assertEquals("Grace", controller.self.name)
        eventually("the room-node socket at the server") { controller.metaController.peerId in server.roomNodePeers }
    }

    @Test
    fun `init errors end in onInitFailed with their code, and a later init can still complete`() {
        val meeting = server.addMeeting("Errors")
        val token = server.issueToken(server.addParticipant(meeting, "Linus"))
        // This token comes from a separate StubServer instance, so this server does not know the
        // participant and refuses it as Unauthorised_Participant.
        val foreignToken = StubServer().run { issueToken(addParticipant(addMeeting("Elsewhere"), "Eve")) }
        val inactive = server.addMeeting("Closed", active = false)
        val inactiveToken = server.issueToken(server.addParticipant(inactive, "Ken"))
        // ServerSocket(0) binds a free port chosen by the OS and use closes it at once, so nothing
        // of the test's own listens there and connections fail.
        val downUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        val cases = listOf(
            Triple(
                "blank base URL",
                DyteMeetingInfoV2(token, false, false, " "),
                MeetingErrorCodes.Meeting_Init_Failed,
            ),
            Triple(
                "refused token",
                DyteMeetingInfoV2(foreignToken, false, false, server.baseUrl),
                MeetingErrorCodes.Unauthorised_Participant,
            ),
            Triple(
                "inactive meeting",
                DyteMeetingInfoV2(inactiveToken, false, false, server.baseUrl),
                MeetingErrorCodes.Inactive_Meeting,
            ),
            Triple(
                "server down",
                DyteMeetingInfoV2(token, false, false, downUrl),
                MeetingErrorCodes.Meeting_Init_Failed,
            ),
        )
        // One controller runs every case in turn, so each failed init must leave it ready for the
        // next one; the final successful init on the same controller proves the failures left
        // nothing behind that blocks init.
        val controller = newController()
        // The case name is passed as the assertion message, so a mismatch reports which input
        // broke.
        for ((name, info, code) in cases) {
            val error = controller.initAndWait { ok, fail -> init(info, ok, fail) }
            assertEquals(code.code, error?.code, name)
        }
        assertNull(controller.initAndWait { ok, fail ->
            init(DyteMeetingInfoV2(token, false, false, server.baseUrl), ok, fail)
        }, "init after failures")
    }

    @Test
    fun `getRoomUuid answers the room's uuid`() {
        val meeting = server.addMeeting("Standup")
        val token = server.issueToken(server.addParticipant(meeting, "Barbara"))
        val controller = newController()
        assertNull(controller.initAndWait { ok, fail ->
            init(DyteMeetingInfoV2(token, false, false, server.baseUrl), ok, fail)
        })

        // getRoomUuid suspends, so runBlocking waits for its answer before the comparison.
        assertEquals(meeting.uuid, runBlocking { controller.getRoomUuid() })
    }
}
