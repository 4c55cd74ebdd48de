// Stand-in for the meeting backend, for tests and the example: REST API (participant info,
// room-node data), feature-flag API, socket-service WebSocket and room-node socket.io server, all
// in-process on loopback ports chosen at start. It keeps meetings and participants and issues the
// auth tokens it accepts.
package io.evbenor.stubserver

import com.corundumstudio.socketio.AckRequest
import com.corundumstudio.socketio.AuthorizationResult
import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import io.evbenor.core.socket.socketservice.SocketServiceFrame
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import socket.room.JoinRoomRequest
import socket.room.Peer
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class StubServer {
    class Meeting(val id: String, val roomName: String, val title: String, var active: Boolean, var useHive: Boolean) {
        val uuid: String = UUID.randomUUID().toString()

        /** Peers that joined through the socket service. */
        val joinedPeers = CopyOnWriteArrayList<Peer>()
    }

    class Participant(
        val id: String,
        val meeting: Meeting,
        val name: String,
        val orgId: String,
        val presetName: String,
        val viewType: String,
        val canPublishAudio: Boolean,
        val canPublishVideo: Boolean,
        val canChat: Boolean,
    )

    val meetings = ConcurrentHashMap<String, Meeting>()
    val participants = ConcurrentHashMap<String, Participant>()

    /** Flag values the flag API answers, by name. */
    val flags = ConcurrentHashMap<String, String>()

    /** Traits of each identity the flag API was told about. */
    val identities = ConcurrentHashMap<String, Map<String, String>>()

    /** Peer ids connected to the room-node socket and to the socket service. */
    val roomNodePeers: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val socketServicePeers: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val json = Json { ignoreUnknownKeys = true }
    private var http: EmbeddedServer<*, *>? = null
    private var roomNode: SocketIOServer? = null
    var httpPort = 0
        private set
    var roomNodePort = 0
        private set

    val baseUrl get() = "http://127.0.0.1:$httpPort"
    val flagRoot get() = "$baseUrl/flags"

    fun addMeeting(title: String, useHive: Boolean = false, active: Boolean = true): Meeting {
        val id = UUID.randomUUID().toString()
        return Meeting(id, "room-${id.take(8)}", title, active, useHive).also { meetings[id] = it }
    }

    fun addParticipant(
        meeting: Meeting,
        name: String,
        viewType: String = "GROUP_CALL",
        presetName: String = "participant",
        canPublishAudio: Boolean = true,
        canPublishVideo: Boolean = true,
        canChat: Boolean = true,
    ): Participant = Participant(UUID.randomUUID().toString(), meeting, name, "org-1", presetName, viewType, canPublishAudio, canPublishVideo, canChat)
        .also { participants[it.id] = it }

    /** A signed token for [participant]: V2 names the meeting, V1 leaves the room name to the caller. */
    fun issueToken(participant: Participant, v2: Boolean = true): String {
        val payload = buildJsonObject {
            put("participantId", participant.id)
            put("orgId", participant.orgId)
            if (v2) {
                put("meetingId", participant.meeting.id)
                put("roomName", participant.meeting.roomName)
            }
        }
        val unsigned = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64(payload.toString().toByteArray())
        return "$unsigned.${b64(sign(unsigned))}"
    }

    fun start(): StubServer {
        httpPort = freePort()
        roomNodePort = freePort()
        roomNode = SocketIOServer(Configuration().apply {
            hostname = "127.0.0.1"
            port = roomNodePort
            setAuthorizationListener { data ->
                val p = participantOf(data.getSingleUrlParam("authToken"))
                AuthorizationResult(p != null && p.meeting.roomName == data.getSingleUrlParam("roomName"))
            }
        }).apply {
            addConnectListener { client -> peerIdOf(client)?.let { roomNodePeers.add(it) } }
            addDisconnectListener { client -> peerIdOf(client)?.let { roomNodePeers.remove(it) } }
            addEventListener("get_room_state", Any::class.java) { client: SocketIOClient, _: Any?, ack: AckRequest ->
                val meeting = meetings.values.first { it.roomName == client.handshakeData.getSingleUrlParam("roomName") }
                ack.sendAckData(mapOf("type" to "room_state", "payload" to mapOf("roomState" to mapOf("roomUUID" to meeting.uuid))))
            }
            start()
        }
        http = embeddedServer(CIO, port = httpPort, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                get("/participant") {
                    val (participant, _) = authorise(call) ?: return@get
                    call.respondJson(participantInfo(participant))
                }
                get("/room-node") {
                    val (_, meeting) = authorise(call) ?: return@get
                    if (!meeting.active) return@get call.respondText("meeting is inactive", status = HttpStatusCode.Forbidden)
                    call.respondJson(buildJsonObject {
                        put("useHive", meeting.useHive)
                        put("title", meeting.title)
                        put("socketUrl", "http://127.0.0.1:$roomNodePort")
                    })
                }
                post("/flags/identities/") {
                    if (call.request.headers["X-Environment-Key"].isNullOrBlank()) {
                        return@post call.respondText("no environment key", status = HttpStatusCode.Unauthorized)
                    }
                    val body = json.parseToJsonElement(call.receiveText()).jsonObject
                    identities[body.getValue("identifier").jsonPrimitive.content] = body["traits"]?.jsonArray.orEmpty().associate {
                        it.jsonObject.getValue("trait_key").jsonPrimitive.content to it.jsonObject.getValue("trait_value").jsonPrimitive.content
                    }
                    call.respondJson(buildJsonObject {
                        putJsonArray("flags") {
                            flags.forEach { (name, value) ->
                                add(buildJsonObject {
                                    putJsonObject("feature") { put("name", name) }
                                    put("enabled", true)
                                    put("feature_state_value", value)
                                })
                            }
                        }
                    })
                }
                webSocket("/ws") {
                    val query = call.request.queryParameters
                    val participant = participantOf(query["authToken"])
                    val peerId = query["peerId"]
                    if (participant == null || peerId == null || participant.meeting.roomName != query["roomName"]) {
                        return@webSocket close(CloseReason(4001, "unauthorised"))
                    }
                    socketServicePeers.add(peerId)
                    try {
                        for (frame in incoming) {
                            if (frame !is Frame.Binary) continue
                            val request = SocketServiceFrame.decode(frame.readBytes())
                            if (request.event == SocketServiceUtils.RoomEvent.JOIN_ROOM.id) {
                                val join = JoinRoomRequest.ADAPTER.decode(request.payload ?: ByteArray(0))
                                join.peer?.let { participant.meeting.joinedPeers.add(it) }
                                send(Frame.Binary(true, SocketServiceFrame(request.event, request.id, ByteArray(0)).encode()))
                            }
                        }
                    } finally {
                        socketServicePeers.remove(peerId)
                    }
                }
            }
        }.start(wait = false)
        return this
    }

    fun stop() {
        http?.stop(100, 1000)
        roomNode?.stop()
    }

    /** The token's participant and the meeting the query names; answers 401/404 itself otherwise. */
    private suspend fun authorise(call: ApplicationCall): Pair<Participant, Meeting>? {
        val participant = participantOf(call.request.headers["Authorization"]?.removePrefix("Bearer "))
        if (participant == null) {
            call.respondText("unknown token", status = HttpStatusCode.Unauthorized)
            return null
        }
        val query = call.request.queryParameters
        val meeting = meetings.values.firstOrNull { it.id == query["meetingId"] || it.roomName == query["roomName"] }
        if (meeting == null) {
            call.respondText("unknown meeting", status = HttpStatusCode.NotFound)
            return null
        }
        if (participant.meeting !== meeting) {
            call.respondText("not a participant of this meeting", status = HttpStatusCode.Unauthorized)
            return null
        }
        return participant to meeting
    }

    private fun participantInfo(p: Participant) = buildJsonObject {
        put("id", p.id)
        put("name", p.name)
        put("organizationId", p.orgId)
        putJsonObject("presetInfo") {
            put("name", p.presetName)
            putJsonObject("config") { put("viewType", p.viewType) }
            putJsonObject("permissions") {
                putJsonObject("media") {
                    put("canPublishAudio", p.canPublishAudio)
                    put("canPublishVideo", p.canPublishVideo)
                    put("screenshare", if (p.canPublishVideo) "ALLOWED" else "NOT_ALLOWED")
                }
                putJsonObject("chat") {
                    put("canSend", p.canChat)
                    put("text", p.canChat)
                    put("files", p.canChat)
                }
                putJsonObject("userConfig") { put("maxScreenShareCount", 1) }
            }
        }
    }

    /** The participant a token names, if this server issued and signed it. */
    private fun participantOf(token: String?): Participant? {
        val parts = token?.split(".") ?: return null
        if (parts.size != 3) return null
        val expected = b64(sign("${parts[0]}.${parts[1]}"))
        if (!java.security.MessageDigest.isEqual(expected.toByteArray(), parts[2].toByteArray())) return null
        val payload = json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject
        return payload["participantId"]?.jsonPrimitive?.contentOrNull?.let { participants[it] }
    }

    private fun peerIdOf(client: SocketIOClient): String? = client.handshakeData.getSingleUrlParam("peerId")

    private fun sign(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(text.toByteArray())

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun freePort() = ServerSocket(0).use { it.localPort }

    private suspend fun ApplicationCall.respondJson(body: JsonObject) = respondText(body.toString(), ContentType.Application.Json)
}
