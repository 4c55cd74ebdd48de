/*
 * Runs requests and server pushes over one binary WebSocket from the JDK HttpClient, and every
 * message is a protobuf SocketServiceFrame. connect builds the URL and opens a Connection
 * listener, which reassembles fragments and hands complete frames to onFrame. onFrame either
 * completes the pending request whose id the frame repeats or fans the frame out to that event's
 * subscribers. requestResponse registers a deferred under a fresh UUID, sends, and waits up to ten
 * seconds. The volatile connection field marks the current socket: callbacks from older
 * connections are ignored, and every close path fails pending requests.
 */
package io.evbenor.core.socket.socketservice

import io.evbenor.core.observability.DyteLogger
import io.evbenor.sockrates.client.WebSocketConnectionState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.future.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import kotlinx.serialization.protobuf.ProtoNumber
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

interface ISockratesSocketService {
    fun connect()

    /** Closes the connection with code 1000. */
    fun disconnect()

    /** The next [connect] uses [peerId]. */
    fun refreshUrl(peerId: String)

    fun addConnectionStateListener(listener: SocketServiceConnectionStateListener)

    /** Sends [payload] as event [event] and returns the payload of the answer to it. */
    suspend fun requestResponse(event: Int, payload: ByteArray): ByteArray?
}

interface SocketServiceConnectionStateListener {
    fun onConnectionStateChanged(newState: WebSocketConnectionState)
}

interface SocketServiceEventListener {
    fun onEvent(event: Int, eventId: String?, payload: ByteArray?)
}

object SocketServiceUtils {
    enum class RoomEvent(val id: Int) { JOIN_ROOM(1), KICK(2), KICK_ALL(3) }

    enum class PresetEvent(val id: Int) { UPDATE_USER_PRESET(20) }
}

/**
 * One binary WebSocket message of the socket service (protobuf): an event id, the request id an
 * answer repeats (null on a server push), and the event's payload.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
internal class SocketServiceFrame(
    @ProtoNumber(1) val event: Int,
    @ProtoNumber(2) val id: String? = null,
    @ProtoNumber(3) val payload: ByteArray? = null,
) {
    fun encode(): ByteArray = ProtoBuf.encodeToByteArray(this)

    companion object {
        // Throws on malformed bytes; onBinary catches and logs that.
        fun decode(bytes: ByteArray): SocketServiceFrame = ProtoBuf.decodeFromByteArray(bytes)
    }
}

/**
 * The socket service over a WebSocket. A base URL with a scheme (`http://host:port`) gives
 * `ws://host:port/ws`; a bare domain `d` gives `wss://socket.d/ws`.
 */
class SockratesSocketService(
    baseUrl: String,
    private var peerId: String,
    private val roomName: String,
    private val authToken: String,
    private val useHive: Boolean,
) : ISockratesSocketService {
    private val http = HttpClient.newHttpClient()
    private val socketRoot =
        if ("://" in baseUrl) baseUrl.trimEnd('/').replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
        else "wss://socket.$baseUrl"
    private val stateListeners = CopyOnWriteArrayList<SocketServiceConnectionStateListener>()
    /**
     * Listeners per frame event id; CopyOnWriteArrayList lets onFrame iterate while subscribe
     * adds.
     */
    private val subscribers = ConcurrentHashMap<Int, CopyOnWriteArrayList<SocketServiceEventListener>>()
    /**
     * Requests awaiting answers, keyed by the UUID sent in the frame's id field.
     */
    private val pending = ConcurrentHashMap<String, CompletableDeferred<ByteArray>>()
    /**
     * The JDK WebSocket rejects a send while a previous one is outstanding, so concurrent
     * requestResponse calls send one at a time.
     */
    private val sendLock = Mutex()

    @Volatile
    private var connection: Connection? = null

    override fun connect() {
        // Values are form-encoded, so a space becomes "+"; useHive renders as "true" or "false".
        val query = listOf(
            "peerId" to peerId,
            "roomName" to roomName,
            "authToken" to authToken,
            "useHive" to "$useHive",
        )
            .joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" }
        val c = Connection()
        // Set before buildAsync so that onOpen, which may run on another thread, finds this
        // connection current.
        connection = c
        notify(WebSocketConnectionState.Connecting)
        http.newWebSocketBuilder().buildAsync(URI.create("$socketRoot/ws?$query"), c).whenComplete { _, e ->
            if (e != null && connection === c) {
                DyteLogger.warn("SockratesSocketService::connect::failed ${e.message}")
                connection = null
                notify(WebSocketConnectionState.ConnectFailed)
            }
        }
    }

    override fun disconnect() {
        val c = connection ?: return
        // Cleared before closing so the onClose that follows sees a stale connection and does not
        // report Disconnected a second time.
        connection = null
        c.ws?.sendClose(WebSocket.NORMAL_CLOSURE, "")
        failPending()
        notify(WebSocketConnectionState.Disconnected(WebSocket.NORMAL_CLOSURE))
    }

    /** Drops the event subscriptions and fails the requests still waiting. */
    fun clear() {
        subscribers.clear()
        failPending()
    }

    override fun refreshUrl(peerId: String) {
        this.peerId = peerId
    }

    override fun addConnectionStateListener(listener: SocketServiceConnectionStateListener) {
        stateListeners.add(listener)
    }

    /** Pushed events with id [eventId] go to [listener]. */
    fun subscribe(eventId: Int, listener: SocketServiceEventListener) {
        subscribers.getOrPut(eventId) { CopyOnWriteArrayList() }.add(listener)
    }

    override suspend fun requestResponse(event: Int, payload: ByteArray): ByteArray? {
        val id = UUID.randomUUID().toString()
        val answer = CompletableDeferred<ByteArray>()
        // Registered before sending so an answer arriving right after the send still finds its
        // deferred.
        pending[id] = answer
        try {
            // Throws when not connected or not yet opened; the finally block still removes the
            // entry.
            val ws = connection?.ws ?: error("Socket service is not connected")
            val bytes = SocketServiceFrame(event, id, payload).encode()
            sendLock.withLock { ws.sendBinary(ByteBuffer.wrap(bytes), true).await() }
            // A timeout throws, and failPending on disconnect makes await throw
            // IllegalStateException.
            return withTimeoutOrNull(REQUEST_TIMEOUT_MS) { answer.await() }
                ?: error("No answer to socket-service event $event")
        } finally {
            pending.remove(id)
        }
    }

    private fun onFrame(bytes: ByteArray) {
        val frame = SocketServiceFrame.decode(bytes)
        // A frame answers a request only while its id is still pending; a late answer after a
        // timeout, or any push, goes to the subscribers of its event. A null answer payload
        // completes as an empty array.
        if (frame.id != null && pending.remove(frame.id)?.complete(frame.payload ?: ByteArray(0)) == true) return
        subscribers[frame.event]?.forEach { it.onEvent(frame.event, frame.id, frame.payload) }
    }

    private fun failPending() {
        pending.values.forEach { it.completeExceptionally(IllegalStateException("Socket service disconnected")) }
        pending.clear()
    }

    private fun notify(state: WebSocketConnectionState) {
        stateListeners.forEach { it.onConnectionStateChanged(state) }
    }

    /** One WebSocket connection; events of a connection that is no longer current are dropped. */
    private inner class Connection : WebSocket.Listener {
        @Volatile
        var ws: WebSocket? = null
        private val buffer = ByteArrayOutputStream()

        override fun onOpen(webSocket: WebSocket) {
            ws = webSocket
            if (connection !== this) {
                webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "")
                return
            }
            // The JDK WebSocket delivers nothing until messages are requested; one is asked for at
            // a time, and onBinary requests the next.
            webSocket.request(1)
            notify(WebSocketConnectionState.Connected)
        }

        override fun onBinary(webSocket: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage<*>? {
            // Each fragment is copied into buffer; the frame is decoded only when last marks its
            // final part, and the buffer is then reset for the next message.
            buffer.write(ByteArray(data.remaining()).also { data.get(it) })
            if (last) {
                val bytes = buffer.toByteArray()
                buffer.reset()
                // Frames of a stale connection are read but dropped; a frame that fails to decode
                // or handle is logged without stopping the socket.
                if (connection === this) {
                    try {
                        onFrame(bytes)
                    } catch (e: Exception) {
                        DyteLogger.error("SockratesSocketService::cannot handle a frame", e)
                    }
                }
            }
            webSocket.request(1)
            return null
        }

        override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String?): CompletionStage<*>? {
            closed(statusCode)
            return null
        }

        override fun onError(webSocket: WebSocket, error: Throwable) {
            // 1006 is the WebSocket status for an abnormal closure without a close frame.
            closed(1006)
        }

        private fun closed(code: Int) {
            // Skips stale connections and sockets that never opened; the failure of the latter
            // surfaces through connect's whenComplete as ConnectFailed.
            if (connection !== this || ws == null) return
            connection = null
            failPending()
            notify(WebSocketConnectionState.Disconnected(code))
        }
    }

    private companion object {
        const val REQUEST_TIMEOUT_MS = 10_000L
    }
}
