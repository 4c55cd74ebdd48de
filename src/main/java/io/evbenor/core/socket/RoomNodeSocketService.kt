/*
 * Maintains the room-node socket.io connection. Inbound events of every known type are parsed in
 * the socket's handlers and queued in an unbounded channel, which one coroutine drains, calling
 * each type's listeners in arrival order. Connection changes go straight to the connection
 * listeners. Outbound messages are either sent without waiting or wait up to ten seconds for an
 * acknowledgement, which request parses into a payload. init must run before connect, and
 * refreshUrl rebuilds the socket for a new peer id.
 */
package io.evbenor.core.socket

import io.evbenor.core.Result
import io.evbenor.core.controllers.Controller
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.network.info.RoomNodeData
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Manager
import io.socket.client.Socket
import io.socket.engineio.client.transports.WebSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume

interface IRoomNodeSocketService {
    fun connect()

    suspend fun disconnect()

    /** The next [connect] uses [peerId]. */
    fun refreshUrl(peerId: String)

    fun addConnectionListener(listener: SocketConnectionEventListener)

    fun addMessageEventListener(type: InboundMeetingEventType, listener: SocketMessageEventListener)

    /** Sends without waiting for an answer. */
    fun sendMessage(type: OutboundMeetingEventType, payload: JsonObject?)

    /** Sends and answers the payload model of the server's answer; throws when there is none. */
    suspend fun request(type: OutboundMeetingEventType, payload: JsonObject?): Any?
}

/** The room-node socket (socket.io). Its URL comes from the room-node data; the query names the peer. */
class RoomNodeSocketService(private val controller: Controller) : IRoomNodeSocketService {
    private val parser = SocketMessageResponseParser()
    /**
     * These listeners are called directly on the thread that raises the event, not through the
     * inbox.
     */
    private val connectionListeners = CopyOnWriteArrayList<SocketConnectionEventListener>()
    private val messageListeners =
        ConcurrentHashMap<InboundMeetingEventType, CopyOnWriteArrayList<SocketMessageEventListener>>()

    // Inbound messages go through one queue, so listeners get them in arrival order.
    private val inbox = Channel<InboundMeetingEvent>(Channel.UNLIMITED)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Stays null until init. newSocket relies on it being set, which init and the null check in
     * refreshUrl ensure.
     */
    private var url: String? = null
    private var peerId = ""

    @Volatile
    private var socket: Socket? = null

    /**
     * The loop runs for the scope's lifetime. A listener that throws is logged and the next
     * listener still gets the event, but a slow listener delays every later event of every type.
     */
    init {
        scope.launch {
            for (event in inbox) {
                messageListeners[event.type]?.forEach {
                    try {
                        it.onMessageEvent(event)
                    } catch (e: Exception) {
                        DyteLogger.error("RoomNodeSocketService::listener of ${event.type} failed", e)
                    }
                }
            }
        }
    }

    /**
     * Builds the socket without connecting it. The peer id is read from the meta controller here,
     * replacing any value that refreshUrl stored earlier.
     */
    fun init(roomNodeData: RoomNodeData) {
        url = roomNodeData.socketUrl
        peerId = controller.metaController.peerId
        socket = newSocket()
    }

    override fun connect() {
        // Calling before init throws IllegalStateException.
        val socket = socket ?: error("RoomNodeSocketService is not initialised")
        // Connecting is announced before the socket starts, and again on every reconnect attempt
        // through the manager handler.
        notify(SocketConnectionEvent.Connecting)
        socket.connect()
    }

    override suspend fun disconnect() {
        socket?.disconnect()
    }

    override fun refreshUrl(peerId: String) {
        this.peerId = peerId
        if (url == null) return
        // The peer id is part of the socket's query, so a new id needs a new socket. off removes
        // the old socket's handlers first, so its disconnect announces nothing and its late events
        // no longer reach the inbox. The new socket stays unconnected until connect is called.
        socket?.run { off(); disconnect() }
        socket = newSocket()
    }

    override fun addConnectionListener(listener: SocketConnectionEventListener) {
        connectionListeners.add(listener)
    }

    override fun addMessageEventListener(type: InboundMeetingEventType, listener: SocketMessageEventListener) {
        messageListeners.getOrPut(type) { CopyOnWriteArrayList() }.add(listener)
    }

    override fun sendMessage(type: OutboundMeetingEventType, payload: JsonObject?) {
        val socket = socket ?: run {
            DyteLogger.warn("RoomNodeSocketService::sendMessage::not initialised, ${type.eventName} dropped")
            return
        }
        if (payload == null) {
            socket.emit(type.eventName)
        } else {
            // The kotlinx JSON is parsed again from its text into org.json, the form the socket.io
            // client sends.
            socket.emit(type.eventName, JSONObject(payload.toString()))
        }
    }

    /**
     * Emits [type] and waits for the server's acknowledgement. Success holds the ack's value, a
     * `{"type", "payload"}` message for [ISocketMessageResponseParser.parseResponse].
     */
    suspend fun sendPacket(type: OutboundMeetingEventType, payload: JsonObject?): Result<Any, Exception> {
        val socket = socket ?: return Result.Failure(IllegalStateException("RoomNodeSocketService is not initialised"))
        val args: Array<Any> = if (payload == null) emptyArray() else arrayOf(JSONObject(payload.toString()))
        val answer = withTimeoutOrNull(ACK_TIMEOUT_MS) {
            // Example: an acknowledgement arriving after 12 seconds finds the wait already
            // cancelled by the 10-second timeout. isActive is then false, so the late answer is
            // dropped instead of resuming the continuation twice.
            suspendCancellableCoroutine { cont ->
                socket.emit(
                    type.eventName,
                    args,
                    Ack { ackArgs -> if (cont.isActive) cont.resume(ackArgs.firstOrNull()) },
                )
            }
        }
        // An acknowledgement with no arguments resumes with null, which lands here like a timeout
        // and becomes the same failure.
        return if (answer != null) {
            Result.Success(answer)
        } else {
            Result.Failure(Exception("No answer to ${type.eventName}"))
        }
    }

    override suspend fun request(type: OutboundMeetingEventType, payload: JsonObject?): Any? =
        when (val answer = sendPacket(type, payload)) {
            is Result.Failure -> throw answer.error
            is Result.Success -> parser.parseResponse(answer.value.toString()).payload
        }

    private fun newSocket(): Socket {
        // Only values are encoded, so a peer id of "a b" goes out as "peerId=a+b".
        val query = listOf(
            "peerId" to peerId,
            "roomName" to controller.metaController.roomName,
            "authToken" to controller.metaController.authToken,
        )
            .joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" }
        // forceNew gives each socket its own manager instead of a shared, cached one. WebSocket is
        // the only transport, so there is no polling fallback.
        val options = IO.Options.builder()
            .setForceNew(true)
            .setTransports(arrayOf(WebSocket.NAME))
            .setQuery(query)
            .build()
        val socket = IO.socket(URI.create(url!!), options)
        socket.on(Socket.EVENT_CONNECT) { notify(SocketConnectionEvent.Connected) }
        socket.on(Socket.EVENT_CONNECT_ERROR) { notify(SocketConnectionEvent.ConnectionFailed) }
        socket.on(Socket.EVENT_DISCONNECT) { notify(SocketConnectionEvent.Disconnected(it.firstOrNull()?.toString())) }
        socket.io().on(Manager.EVENT_RECONNECT_ATTEMPT) { notify(SocketConnectionEvent.Connecting) }
        for (type in InboundMeetingEventType.entries) {
            socket.on(type.eventName) { args ->
                try {
                    // With no arguments the payload is null. Otherwise the argument's text is
                    // parsed again into kotlinx JSON for the parser.
                    val payload = args.firstOrNull()?.let { BaseApiService.json.parseToJsonElement(it.toString()) }
                    inbox.trySend(parser.parse(type, payload))
                } catch (e: Exception) {
                    DyteLogger.error("RoomNodeSocketService::cannot parse ${type.eventName}", e)
                }
            }
        }
        return socket
    }

    private fun notify(event: SocketConnectionEvent) {
        // A connection listener that throws stops the later listeners for that event, and the
        // exception goes to the thread that raised it.
        connectionListeners.forEach { it.onConnectionEvent(event) }
    }

    private companion object {
        const val ACK_TIMEOUT_MS = 10_000L
    }
}
