/*
 * Pushes server-side events into joined controllers and checks what self, the connection listeners
 * and the room listeners see. Room-node events are sent with pushToPeer. Socket-service events are
 * sent with pushToSocketService, carrying a payload encoded through the message ADAPTER. In
 * response the client must change its own media state, permissions or membership. The heard
 * extension wires one list to the self and room listeners, so tests compare exact event sequences.
 * The reconnect tests expect a drop or a connectivity change to rejoin under a new peer id and an
 * explicit leave not to. In the waitlist test, only the accepted peer's join reaches the room.
 */
package io.evbenor.core

import io.evbenor.core.TestSupport.eventually
import io.evbenor.core.TestSupport.initAndWait
import io.evbenor.core.TestSupport.join
import io.evbenor.core.TestSupport.participant
import io.evbenor.core.TestSupport.server
import io.evbenor.core.controllers.Controller
import io.evbenor.core.listeners.DyteConnectionEventListener
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.network.info.ChatPermissions
import io.evbenor.core.platform.JvmPlatformUtils
import io.evbenor.core.network.info.PresetPermissions
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import io.evbenor.webrtc.MediaStreamTrackState
import io.evbenor.webrtc.readyState
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import socket.preset.ChatPatch
import socket.preset.PresetPatch
import socket.preset.PublicChatPatch
import socket.preset.UpdatePeersPreset
import socket.preset.UpdatePeersPresetResponse
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ServerEventsTest {
    /**
     * A getter, so every check uses the peer id current at that moment, including after a rejoin.
     */
    private val Controller.peerId get() = metaController.peerId

    /**
     * Non-screen-share producers of one kind for the current peer; a closed producer drops out of
     * this list.
     */
    private fun Controller.producers(kind: String) =
        server.producersOf(peerId).filter { it.kind == kind && !it.screenShare }

    /**
     * Adds listeners on selfController and eventController that append one line per event to a
     * thread-safe list, and returns that list. Only events after the call are recorded, which is
     * why it is called after the joins.
     */
    private fun Controller.heard(): MutableList<String> = CopyOnWriteArrayList<String>().also { heard ->
        selfController.addListener(
            object : DyteSelfEventsListener {
                override fun onAudioUpdate(audioEnabled: Boolean) { heard += "audio $audioEnabled" }
                override fun onRoomMessage(type: String, payload: Map<String, Any>) {
                    heard += "message $type $payload"
                }
                override fun onRemovedFromMeeting() { heard += "removed" }
                override fun onPermissionsUpdated(permissions: PresetPermissions) {
                    heard += "permissions ${permissions.chat}"
                }
                override fun onWaitlistEntryAccepted() { heard += "accepted" }
                override fun onWaitlistEntryRejected() { heard += "rejected" }
            }
        )
        eventController.addListener(
            object : DyteMeetingRoomEventsListener {
                override fun onMeetingEnded() { heard += "ended" }
            }
        )
    }

    @Test
    fun `server events reach self`() {
        val meeting = server.addMeeting("Server events")
        val a = participant(meeting, "A")
        val b = participant(meeting, "B")
        assertNull(a.join())
        assertNull(b.join())
        val heard = a.heard()
        eventually("producers") { a.producers("audio").size == 1 && a.producers("video").size == 1 }

        // A mute naming B must leave A's audio alone. Only the second push, naming A, mutes it,
        // and the exact list shows a single audio false event.
        server.pushToPeer(a.peerId, "peer_muted", buildJsonObject { put("peerId", b.peerId) })
        server.pushToPeer(a.peerId, "peer_muted", buildJsonObject { put("peerId", a.peerId) })
        eventually("muted") { !a.self.audioEnabled && heard == listOf("audio false") }
        server.pushToPeer(a.peerId, "peer_unmuted", buildJsonObject { put("peerId", a.peerId) })
        eventually("unmuted") { a.self.audioEnabled }
        // Both broadcast events need no payload and mute A; each round is undone with peer_unmuted
        // for A, so the next round starts with audio on.
        for (event in listOf("mute_all_audio", "disable_audio")) {
            server.pushToPeer(a.peerId, event, null)
            eventually(event) { !a.self.audioEnabled }
            server.pushToPeer(a.peerId, "peer_unmuted", buildJsonObject { put("peerId", a.peerId) })
            eventually("unmuted after $event") { a.self.audioEnabled }
        }
        // These video events close the camera producer instead of pausing it, and only enableVideo
        // brings a producer back.
        for (event in listOf("mute_all_video", "disable_video")) {
            server.pushToPeer(a.peerId, event, null)
            eventually(event) { !a.self.videoEnabled && a.producers("video").isEmpty() }
            runBlocking { a.selfController.enableVideo() }
            eventually("video back after $event") { a.producers("video").size == 1 }
        }

        // After the server closes the mic producer itself, a disable and enable must still work
        // and must create a producer with a new id rather than reuse the closed one.
        val mic = a.producers("audio").single().id
        server.closeProducerFromServer(mic)
        runBlocking { a.selfController.disableAudio() }
        eventually("muted") { !a.self.audioEnabled }
        runBlocking { a.selfController.enableAudio() }
        eventually("a new mic producer") {
            a.producers("audio").map { it.id }.let { it.size == 1 && it.single() != mic }
        }

        // A room_message has an outer payload that holds the message type and an inner payload.
        server.pushToPeer(a.peerId, "room_message", buildJsonObject {
            putJsonObject("payload") {
                put("type", "greeting")
                putJsonObject("payload") { put("text", "hi"); put("n", 2); putJsonObject("nested") { put("x", 1) } }
            }
        })
        // Only the primitive entries of the inner payload reach onRoomMessage, in order: the
        // nested object is dropped, text arrives as hi and n as 2.
        eventually("the room message") { "message \"greeting\" {text=hi, n=2}" in heard }

        // The patch targets A's userId and touches only public chat, setting can_send false and
        // text true. Afterwards, files must read false as well.
        val update = UpdatePeersPreset(
            a.self.userId,
            PresetPatch(ChatPatch(PublicChatPatch(can_send = false, text = true))),
        )
        server.pushToSocketService(
            a.peerId,
            SocketServiceUtils.PresetEvent.UPDATE_USER_PRESET.id,
            UpdatePeersPresetResponse.ADAPTER.encode(UpdatePeersPresetResponse(listOf(update))),
        )
        eventually("the preset update and its event") {
            a.self.permissions.chat == ChatPermissions(canSend = false, text = true, files = false) &&
                heard.any { it.startsWith("permissions") }
        }

        // The id is copied before the kick, so the checks use the id A had when it was removed.
        val aPeer = a.peerId
        // KICK must take A off both sockets and end its local camera track, besides firing
        // onRemovedFromMeeting.
        server.pushToSocketService(aPeer, SocketServiceUtils.RoomEvent.KICK.id, null)
        eventually("kicked") {
            "removed" in heard && aPeer !in server.roomNodePeers && aPeer !in server.socketServicePeers &&
                a.self.videoTrack?.readyState is MediaStreamTrackState.Ended
        }
        // B's list starts after A's kick, so KICK_ALL must produce exactly one ended event and
        // nothing else.
        val bHeard = b.heard()
        server.pushToSocketService(b.peerId, SocketServiceUtils.RoomEvent.KICK_ALL.id, null)
        eventually("meeting ended") { bHeard == listOf("ended") }
    }

    @Test
    fun `connection events reach the connection listeners`() {
        val meeting = server.addMeeting("Connection")
        // Like heard, but for the six connection callbacks on socketController.
        fun Controller.connectionEvents() = CopyOnWriteArrayList<String>().also { heard ->
            socketController.addListener(
                object : DyteConnectionEventListener {
                    override fun onConnectingToMeetingRoom() { heard += "connecting" }
                    override fun onConnectedToMeetingRoom() { heard += "connected" }
                    override fun onMeetingRoomConnectionFailed() { heard += "failed" }
                    override fun onDisconnectedFromMeetingRoom() { heard += "disconnected" }
                    override fun onReconnectingToMeetingRoom() { heard += "reconnecting" }
                    override fun onReconnectedToMeetingRoom() { heard += "reconnected" }
                }
            )
        }
        val token = server.issueToken(server.addParticipant(meeting, "Failing"))
        // With the room node down, init still succeeds, while the connection listener hears
        // connecting and then failed. The flag is restored in finally for the other tests.
        server.roomNodeUp = false
        try {
            val failing = TestSupport.newController()
            val failed = failing.connectionEvents()
            assertNull(failing.initAndWait { ok, fail ->
                init(DyteMeetingInfoV2(token, false, false, server.baseUrl), ok, fail)
            })
            // take(2) checks only the first two events and ignores anything after them.
            eventually("the failure") { failed.take(2) == listOf("connecting", "failed") }
            // release accepts null for both callbacks; the failing controller is released before
            // the room node comes back up.
            runBlocking { failing.release(null, null) }
        } finally {
            server.roomNodeUp = true
        }
        val a = TestSupport.newController()
        val heard = a.connectionEvents()
        val aToken = server.issueToken(server.addParticipant(meeting, "A"))
        assertNull(a.initAndWait { ok, fail ->
            init(DyteMeetingInfoV2(aToken, false, false, server.baseUrl), ok, fail)
        })
        assertNull(a.join())
        eventually("connected") { heard == listOf("connecting", "connected") }
        // The drop comes from the server side, so the client must report disconnected, then
        // reconnecting, then reconnected on its own.
        server.dropPeer(a.peerId)
        eventually("reconnected") { "reconnected" in heard }
        // The pause leaves time for any extra late event, so the exact list afterwards proves none
        // followed.
        Thread.sleep(500)
        assertEquals(listOf("connecting", "connected", "disconnected", "reconnecting", "reconnected"), heard)
    }

    @Test
    fun `a server-side drop or a network change rejoins under a new peer id, a leave does not`() {
        val meeting = server.addMeeting("Reconnect")
        val a = participant(meeting, "A")
        assertNull(a.join())
        val old = a.peerId
        eventually("producers") { server.producersOf(old).size == 2 }

        server.dropPeer(old)

        // Only the new id is in the room, so the old peer is gone once the rejoin completes.
        eventually("the rejoin") { a.peerId != old && server.roomPeers(meeting).map { it.id } == listOf(a.peerId) }
        eventually("both sockets and new producers") {
            a.peerId in server.socketServicePeers &&
                server.producersOf(a.peerId).map { it.kind }.sorted() == listOf("audio", "video")
        }
        assertTrue(server.producersOf(old).isEmpty())
        // self.id follows the new peer id as well.
        assertEquals(a.peerId, a.self.id)

        val beforeChange = a.peerId
        (a.platformUtilsProvider.platformUtils as JvmPlatformUtils).connectivityChanged()
        eventually("the rejoin after a network change") {
            a.peerId != beforeChange && server.roomPeers(meeting).map { it.id } == listOf(a.peerId) &&
                server.producersOf(a.peerId).size == 2
        }

        val rejoined = a.peerId
        // No rejoin may follow an explicit leave. The pause gives one time to appear, and the peer
        // id must stay the same.
        runBlocking { a.leaveRoom() }
        Thread.sleep(500)
        assertEquals(rejoined, a.peerId)
        assertTrue(server.roomPeers(meeting).isEmpty())
    }

    @Test
    fun `a waitlisted peer hears accepted and joins, or rejected`() {
        val meeting = server.addMeeting("Waiting room")
        // Each participant is marked waitlisted before its token is issued. Init itself still
        // succeeds, and the waiting happens at join.
        fun waiting(name: String): Controller {
            val token = server.issueToken(server.addParticipant(meeting, name).apply { waitlisted = true })
            return TestSupport.newController().apply {
                assertNull(initAndWait { ok, fail ->
                    init(DyteMeetingInfoV2(token, true, true, server.baseUrl), ok, fail)
                })
            }
        }
        val accepted = waiting("Accepted")
        val rejected = waiting("Rejected")
        val acceptedHeard = accepted.heard()
        val rejectedHeard = rejected.heard()
        val joined = CopyOnWriteArrayList<String>()
        // runBlocking waits for both launched joinRoom calls, so they return while their peers are
        // still waiting; a success callback adds to joined only once the server accepts that peer.
        runBlocking {
            launch { accepted.joinRoom({ joined += "joined" }, {}) }
            launch { rejected.joinRoom({ joined += "joined" }, {}) }
        }
        eventually("both waiting") {
            listOf(accepted, rejected).all { it.self.waitListStatus == WaitListStatus.WAITING }
        }
        // Waiting peers must not be in the room-node room.
        assertTrue(server.roomPeers(meeting).isEmpty())

        server.acceptWaiting(accepted.peerId)
        server.rejectWaiting(rejected.peerId)

        // joined holds exactly one entry, so the rejected peer's success callback never ran.
        eventually("accepted and joined") { "accepted" in acceptedHeard && joined == listOf("joined") }
        assertEquals(listOf(accepted.peerId), server.roomPeers(meeting).map { it.id })
        eventually("rejected") { "rejected" in rejectedHeard }
        // The rejected peer's camera track must not remain live; it may be ended or absent, so the
        // check is a not-equals rather than a match on Ended.
        assertNotEquals(MediaStreamTrackState.Live, rejected.self.videoTrack?.readyState)
    }
}
