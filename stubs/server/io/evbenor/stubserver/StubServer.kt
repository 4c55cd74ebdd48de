// Stand-in for the meeting backend, for tests and the example: REST API (participant info,
// room-node data), feature-flag API, socket-service WebSocket and room-node socket.io server, all
// in-process on loopback ports chosen at start. It keeps meetings and participants and issues the
// auth tokens it accepts. The room-node server does the media signalling (no RTP): room peers,
// transports, producers and the consumers it makes of them, and pushes server-side events.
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
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.path
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import socket.room.JoinRoomRequest
import org.json.JSONObject
import socket.room.Peer
import java.net.ServerSocket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class StubServer {
    class Meeting(
        val id: String,
        val roomName: String,
        val title: String,
        var active: Boolean,
        var useHive: Boolean,
    ) {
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
    ) {
        /** A waitlisted participant's join waits until [acceptWaiting] or [rejectWaiting]. */
        @Volatile
        var waitlisted = false
    }

    /** A peer that joined a meeting's room-node room, with its room-node socket client. */
    class RoomPeer(
        val id: String,
        val userId: String,
        val displayName: String,
        val meeting: Meeting,
        val client: SocketIOClient,
    )

    class Transport(val id: String, val peerId: String, val consuming: Boolean) {
        @Volatile var connected = false
        @Volatile var dtlsRole: String? = null
    }

    class Producer(
        val id: String,
        val peerId: String,
        val kind: String,
        val screenShare: Boolean,
        val rtpParameters: JsonObject,
    )

    /** A consumer of [producerId], made for the consuming peer [peerId]. */
    class Consumer(val id: String, val producerId: String, val peerId: String)

    val meetings = ConcurrentHashMap<String, Meeting>()
    val participants = ConcurrentHashMap<String, Participant>()

    /** Flag values the flag API answers, by name. */
    val flags = ConcurrentHashMap<String, String>()

    /** Traits of each identity the flag API was told about. */
    val identities = ConcurrentHashMap<String, Map<String, String>>()

    /** Peer ids connected to the room-node socket and to the socket service. */
    val roomNodePeers: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val socketServicePeers: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** A socket-service request: the peer that sent it, its participant and the payload. */
    class SocketServiceRequest(val peerId: String, val participant: Participant, val payload: ByteArray)

    /** How the socket service answers each event id: the answer's payload (empty for none). */
    val socketServiceHandlers = ConcurrentHashMap<Int, (SocketServiceRequest) -> ByteArray>()
    private val socketServiceSessions = ConcurrentHashMap<String, DefaultWebSocketServerSession>()

    init {
        socketServiceHandlers[SocketServiceUtils.RoomEvent.JOIN_ROOM.id] = { request ->
            JoinRoomRequest.ADAPTER.decode(request.payload).peer?.let { peer ->
                request.participant.meeting.joinedPeers.run { removeAll { it.peerId == peer.peerId }; add(peer) }
            }
            ByteArray(0)
        }
        installHiveRoom()
        installChatRoom()
    }

    /** Pushes [event] to the peer's socket-service connection, if it has one. */
    fun pushToSocketService(peerId: String, event: Int, payload: ByteArray?) {
        socketServiceSessions[peerId]?.outgoing
            ?.trySend(Frame.Binary(true, SocketServiceFrame(event, null, payload).encode()))
    }

    /** While false, the room-node server turns every connection away. */
    @Volatile
    var roomNodeUp = true

    /** While false, the socket service turns every connection away, as if it were down. */
    @Volatile
    var socketServiceUp = true

    private val peers = ConcurrentHashMap<String, RoomPeer>()
    private val waiting = ConcurrentHashMap<String, SocketIOClient>()
    private val transports = ConcurrentHashMap<String, Transport>()
    private val producers = ConcurrentHashMap<String, Producer>()
    private val consumers = ConcurrentHashMap<String, Consumer>()
    private val lock = Any()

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
    ): Participant = Participant(
        UUID.randomUUID().toString(),
        meeting,
        name,
        "org-1",
        presetName,
        viewType,
        canPublishAudio,
        canPublishVideo,
        canChat,
    ).also { participants[it.id] = it }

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
        val unsigned = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." +
            b64(payload.toString().toByteArray())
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
                AuthorizationResult(
                    roomNodeUp && p != null && p.meeting.roomName == data.getSingleUrlParam("roomName"),
                )
            }
        }).apply {
            addConnectListener { client -> peerIdOf(client)?.let { roomNodePeers.add(it) } }
            addDisconnectListener { client ->
                peerIdOf(client)?.let { roomNodePeers.remove(it); synchronized(lock) { leave(it) } }
            }
            addEventListener("get_room_state", Any::class.java) { client: SocketIOClient, _: Any?, ack: AckRequest ->
                ack.sendAckData(
                    mapOf(
                        "type" to "room_state",
                        "payload" to mapOf("roomState" to mapOf("roomUUID" to meetingOf(client).uuid)),
                    ),
                )
            }
            addRoomNodeListeners()
            start()
        }
        http = embeddedServer(CIO, port = httpPort, host = "127.0.0.1") {
            install(WebSockets)
            intercept(ApplicationCallPipeline.Plugins) {
                if (!socketServiceUp && call.request.path() == "/ws") {
                    call.respondText("socket service down", status = HttpStatusCode.ServiceUnavailable)
                    finish()
                }
            }
            routing {
                get("/participant") {
                    val (participant, _) = authorise(call) ?: return@get
                    call.respondJson(participantInfo(participant))
                }
                get("/room-node") {
                    val (_, meeting) = authorise(call) ?: return@get
                    if (!meeting.active) {
                        return@get call.respondText("meeting is inactive", status = HttpStatusCode.Forbidden)
                    }
                    call.respondJson(buildJsonObject {
                        put("useHive", meeting.useHive)
                        put("title", meeting.title)
                        put("socketUrl", "http://127.0.0.1:$roomNodePort")
                    })
                }
                post("/flags/identities/") {
                    // Any non-blank environment key is accepted here, while a real flag service
                    // answers only to a key of one of its own environments.
                    if (call.request.headers["X-Environment-Key"].isNullOrBlank()) {
                        return@post call.respondText("no environment key", status = HttpStatusCode.Unauthorized)
                    }
                    val body = json.parseToJsonElement(call.receiveText()).jsonObject
                    identities[body.getValue("identifier").jsonPrimitive.content] =
                        body["traits"]?.jsonArray.orEmpty().associate {
                            it.jsonObject.getValue("trait_key").jsonPrimitive.content to
                                it.jsonObject.getValue("trait_value").jsonPrimitive.content
                        }
                    call.respondJson(buildJsonObject {
                        putJsonArray("flags") {
                            flags.forEach { (name, value) ->
                                add(buildJsonObject {
                                    putJsonObject("feature") { put("name", name) }
                                    // Every flag comes back enabled, carrying the value set in
                                    // flags, while a real flag service reports each flag's own
                                    // enabled state, which can be false.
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
                    socketServiceSessions[peerId] = this
                    try {
                        for (frame in incoming) {
                            if (frame !is Frame.Binary) continue
                            val request = SocketServiceFrame.decode(frame.readBytes())
                            val handle = socketServiceHandlers[request.event] ?: continue
                            val answer = handle(
                                SocketServiceRequest(peerId, participant, request.payload ?: ByteArray(0)),
                            )
                            send(Frame.Binary(true, SocketServiceFrame(request.event, request.id, answer).encode()))
                        }
                    } finally {
                        socketServicePeers.remove(peerId)
                        participant.meeting.joinedPeers.removeAll { it.peerId == peerId }
                        socketServiceSessions.remove(peerId, this)
                        hive.disconnected(peerId)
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

    fun roomPeers(meeting: Meeting): List<RoomPeer> = peers.values.filter { it.meeting === meeting }

    fun transportsOf(peerId: String): List<Transport> = transports.values.filter { it.peerId == peerId }

    fun producersOf(peerId: String): List<Producer> = producers.values.filter { it.peerId == peerId }

    fun consumersOf(peerId: String): List<Consumer> = consumers.values.filter { it.peerId == peerId }

    /** Emits [event] with [payload] (none when null) to the room-node client of the joined peer [peerId]. */
    fun pushToPeer(peerId: String, event: String, payload: JsonObject?) {
        peers[peerId]?.client?.push(event, payload?.let(::plain))
    }

    /** Emits [event] with [payload] (none when null) to every joined peer of [meeting]'s room-node room. */
    fun pushToRoom(meeting: Meeting, event: String, payload: JsonObject?) =
        roomPeers(meeting).forEach { pushToPeer(it.id, event, payload) }

    /** Closes a producer at the server and tells its peer, as `producer_closed`, and its consumers. */
    fun closeProducerFromServer(producerId: String) {
        val producer = synchronized(lock) { producers[producerId]?.also { closeProducer(it) } } ?: return
        pushToPeer(producer.peerId, "producer_closed", buildJsonObject { put("id", producerId) })
    }

    /** Lets a waiting peer in: its next join succeeds. */
    fun acceptWaiting(peerId: String) {
        waiting.remove(peerId)?.let { client ->
            participantOf(client.handshakeData.getSingleUrlParam("authToken"))?.waitlisted = false
            client.push("waitlist_accepted", null)
        }
    }

    fun rejectWaiting(peerId: String) {
        waiting.remove(peerId)?.push("waitlist_rejected", null)
    }

    /** Ends [peerId]'s socket-service connection from the server side, not as a normal closure (code 4000). */
    fun dropSocketService(peerId: String) {
        socketServiceSessions[peerId]?.let { session -> session.launch { session.close(CloseReason(4000, "dropped")) } }
    }

    /** Disconnects [peerId]'s room-node client from the server side; the disconnect is its leave. */
    fun dropPeer(peerId: String) {
        peers[peerId]?.client?.disconnect()
    }

    private fun SocketIOServer.addRoomNodeListeners() {
        on("join_room") { client, peerId, args, ack ->
            if (participantOf(client.handshakeData.getSingleUrlParam("authToken"))?.waitlisted == true) {
                waiting[peerId] = client
                return@on ack.answer("room_joined", mapOf("peers" to emptyList<Any>(), "waitlisted" to true))
            }
            val peer = RoomPeer(
                peerId,
                args["userId"]?.toString().orEmpty(),
                args["displayName"]?.toString().orEmpty(),
                meetingOf(client),
                client,
            )
            val others = roomPeers(peer.meeting).filter { it.id != peerId }
            peers[peerId] = peer
            ack.answer("room_joined", mapOf("peers" to others.map(::peerInfo)))
            others.forEach { it.client.push("peer_joined", peerInfo(peer)) }
        }
        on("get_router_rtp_capabilities") { _, _, _, ack -> ack.answer("router_rtp_capabilities", routerCapabilities) }
        on("create_webrtc_transport") { client, peerId, args, ack ->
            val transport = Transport(UUID.randomUUID().toString(), peerId, args["consuming"] == true)
                .also { transports[it.id] = it }
            // The fingerprint is a SHA-256 of the transport id rather than of a certificate, and
            // no DTLS endpoint stands behind it, while a media server's fingerprint hashes the
            // certificate it presents in the handshake.
            val fingerprint = MessageDigest.getInstance("SHA-256").digest(transport.id.toByteArray())
                .joinToString(":") { "%02X".format(it) }
            // The candidate's port is drawn at random from 40000..49999, and this server binds no
            // socket on it. A media server's candidate names a port it has bound, so ICE and media
            // can reach the transport there, but never here.
            ack.answer("webrtc_transport_created", mapOf(
                "id" to transport.id,
                "iceParameters" to mapOf(
                    "usernameFragment" to UUID.randomUUID().toString().take(16),
                    "password" to UUID.randomUUID().toString(),
                    "iceLite" to true,
                ),
                "iceCandidates" to listOf(
                    mapOf(
                        "foundation" to "udpcandidate",
                        "ip" to "127.0.0.1",
                        "port" to (40000..49999).random(),
                        "priority" to 1076302079,
                        "protocol" to "udp",
                        "type" to "host",
                    ),
                ),
                "dtlsParameters" to mapOf(
                    "role" to "auto",
                    "fingerprints" to listOf(mapOf("algorithm" to "sha-256", "value" to fingerprint)),
                ),
            ))
            if (transport.consuming) {
                roomPeers(meetingOf(client)).filter { it.id != peerId }.flatMap { producersOf(it.id) }
                    .forEach { consume(it, peerId, client) }
            }
        }
        on("connect_webrtc_transport") { _, peerId, args, ack ->
            val transport = transports[args["transportId"]]?.takeIf { it.peerId == peerId } ?: return@on
            transport.dtlsRole = jsonOf(args["dtlsParameters"])["role"]?.jsonPrimitive?.contentOrNull
            // The transport is marked connected as soon as the request arrives, with no ICE or
            // DTLS handshake, while a media server's transport connects only once both complete.
            transport.connected = true
            ack.answer("webrtc_transport_connected", null)
        }
        on("produce") { client, peerId, args, ack ->
            transports[args["transportId"]]?.takeIf { it.peerId == peerId && !it.consuming } ?: return@on
            val appData = jsonOf(args["appData"])
            val producer = Producer(UUID.randomUUID().toString(), peerId, args["kind"].toString(),
                appData["screenShare"]?.jsonPrimitive?.booleanOrNull == true, jsonOf(args["rtpParameters"]))
            producers[producer.id] = producer
            ack.answer("produced", mapOf("id" to producer.id))
            roomPeers(meetingOf(client)).filter { it.id != peerId && transportsOf(it.id).any(Transport::consuming) }
                .forEach { consume(producer, it.id, it.client) }
        }
        on("consumer_ready") { client, peerId, args, _ ->
            consumers[args["id"]]?.takeIf { it.peerId == peerId }
                ?.let { client.push("resume_consumer", mapOf("id" to it.id)) }
        }
        on("close_producer") { _, peerId, args, ack ->
            producers[args["producerId"]]?.takeIf { it.peerId == peerId }?.let(::closeProducer)
            ack.answer("producer_closed", mapOf("id" to args["producerId"]))
        }
        on("mute_self_audio") { client, peerId, _, _ ->
            roomPeers(meetingOf(client)).forEach { it.client.push("peer_muted", mapOf("peerId" to peerId)) }
        }
        on("unmute_self_audio") { client, peerId, _, _ ->
            roomPeers(meetingOf(client)).forEach { it.client.push("peer_unmuted", mapOf("peerId" to peerId)) }
        }
    }

    /**
     * Listens to [event]; [handle] gets the client, its peer id, the payload object (empty when none) and the ack,
     * under [lock].
     */
    private fun SocketIOServer.on(event: String, handle: (SocketIOClient, String, Map<*, *>, AckRequest) -> Unit) =
        addEventListener(event, Any::class.java) { client: SocketIOClient, data: Any?, ack: AckRequest ->
            val args = when (data) {
                is Map<*, *> -> data
                is String -> plain(json.parseToJsonElement(data)) as Map<*, *>
                else -> emptyMap<String, Any>()
            }
            synchronized(lock) { peerIdOf(client)?.let { handle(client, it, args, ack) } }
        }

    /** Makes a consumer of [producer] for [peerId] and tells its [client]. */
    private fun consume(producer: Producer, peerId: String, client: SocketIOClient) {
        val consumer = Consumer(UUID.randomUUID().toString(), producer.id, peerId).also { consumers[it.id] = it }
        client.push("new_consumer", mapOf(
            "id" to consumer.id,
            "producerId" to producer.id,
            "kind" to producer.kind,
            "rtpParameters" to plain(producer.rtpParameters),
            "peerId" to producer.peerId,
            "appData" to mapOf("screenShare" to producer.screenShare, "peerId" to producer.peerId),
        ))
    }

    private fun closeProducer(producer: Producer) {
        producers.remove(producer.id)
        consumers.values.filter { it.producerId == producer.id }.forEach {
            consumers.remove(it.id)
            peers[it.peerId]?.client?.push("consumer_closed", mapOf("id" to it.id))
        }
    }

    /** The leave of [peerId]: its producers closed, its consumers and transports forgotten, the others told. */
    private fun leave(peerId: String) {
        val peer = peers.remove(peerId)
        producersOf(peerId).forEach(::closeProducer)
        consumers.values.removeIf { it.peerId == peerId }
        transports.values.removeIf { it.peerId == peerId }
        peer?.let { roomPeers(it.meeting).forEach { other -> other.client.push("peer_left", peerInfo(it)) } }
    }

    private fun peerInfo(peer: RoomPeer) =
        mapOf("id" to peer.id, "userId" to peer.userId, "displayName" to peer.displayName)

    private fun AckRequest.answer(type: String, payload: Any?) {
        if (isAckRequested) sendAckData(mapOf("type" to type, "payload" to payload))
    }

    private fun SocketIOClient.push(event: String, payload: Any?) =
        if (payload == null) sendEvent(event) else sendEvent(event, payload)

    /** A JSON object the client sent as a JSON string (or as an object). */
    private fun jsonOf(value: Any?): JsonObject =
        json.parseToJsonElement(value as? String ?: JSONObject(value as Map<*, *>).toString()).jsonObject

    /** [element] as Maps, Lists and primitives, which the socket.io server writes as JSON. */
    private fun plain(element: JsonElement): Any? = when (element) {
        JsonNull -> null
        is JsonObject -> element.mapValues { plain(it.value) }
        is JsonArray -> element.map(::plain)
        is JsonPrimitive ->
            if (element.isString) element.content
            else element.booleanOrNull ?: element.longOrNull ?: element.content.toDouble()
    }

    private fun meetingOf(client: SocketIOClient) =
        meetings.values.first { it.roomName == client.handshakeData.getSingleUrlParam("roomName") }

    /**
     * The list is fixed: one Opus and one VP8 codec and three header extensions, whatever peers
     * ask for, while a media server's router reports the codecs it was created with.
     */
    private val routerCapabilities = mapOf(
        "codecs" to listOf(
            mapOf(
                "kind" to "audio",
                "mimeType" to "audio/opus",
                "preferredPayloadType" to 100,
                "clockRate" to 48000,
                "channels" to 2,
                "rtcpFeedback" to listOf(mapOf("type" to "transport-cc", "parameter" to "")),
                "parameters" to emptyMap<String, Any>(),
            ),
            mapOf(
                "kind" to "video",
                "mimeType" to "video/VP8",
                "preferredPayloadType" to 101,
                "clockRate" to 90000,
                "rtcpFeedback" to listOf(
                    mapOf("type" to "nack", "parameter" to ""),
                    mapOf("type" to "ccm", "parameter" to "fir"),
                ),
                "parameters" to emptyMap<String, Any>(),
            ),
        ),
        "headerExtensions" to listOf("audio" to 1, "video" to 1, "video" to 4).map { (kind, id) ->
            mapOf(
                "kind" to kind,
                "uri" to if (id == 1) "urn:ietf:params:rtp-hdrext:sdes:mid" else "urn:3gpp:video-orientation",
                "preferredId" to id,
                "preferredEncrypt" to false,
                "direction" to "sendrecv",
            )
        },
    )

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

    private suspend fun ApplicationCall.respondJson(body: JsonObject) =
        respondText(body.toString(), ContentType.Application.Json)
}
