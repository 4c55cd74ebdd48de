/*
 * Turns hive room and media-server requests into socket-service request-response calls carrying
 * ADAPTER-encoded messages under the ids from HiveEvents. Answers are decoded back, and an absent
 * answer decodes as empty bytes. The node handler converts a join answer into the room's join
 * model. The SFU handler answers producer ids, which callers keep for later pause, resume and
 * close requests, and it subscribes to producer disconnects.
 */
package io.evbenor.core.hive

import io.evbenor.core.controllers.IMetaController
import io.evbenor.core.network.IApiClient
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.socketservice.SockratesSocketService
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import kotlinx.serialization.json.Json
import socket.hive.HiveRoomJoined
import socket.hive.ProduceRequest
import socket.hive.ProducerMessage
import socket.room.Peer

/** Hive node requests of a meeting. */
interface HiveNodeSocketHandler {
    /** Joins the hive room as [peer]; answers the peers already in it. */
    suspend fun joinRoom(peer: Peer): WebSocketJoinRoomModel
}

/** Hive node requests over the socket service. */
class DefaultHiveNodeSocketHandler(
    private val socketService: SockratesSocketService,
    json: Json,
    metaController: IMetaController,
    apiClient: IApiClient,
) : HiveNodeSocketHandler {
    override suspend fun joinRoom(peer: Peer): WebSocketJoinRoomModel {
        val answer = socketService.requestResponse(HiveEvents.Node.JOIN_ROOM.id, Peer.ADAPTER.encode(peer))
        // A null answer decodes as empty bytes, giving a message with no peers, so the join model
        // lists nobody instead of failing.
        val joined = HiveRoomJoined.ADAPTER.decode(answer ?: ByteArray(0))
        // Only peerId, userId and displayName of each peer carry over, in the server's order.
        return WebSocketJoinRoomModel(joined.peers.map { WebSocketPeerModel(it.peerId, it.userId, it.displayName) })
    }
}

/** Hive media-server requests over the socket service. */
class DefaultHiveSFUSocketHandler(private val socketService: SockratesSocketService) {
    /** Makes a producer of [kind] at the server; answers its id. */
    suspend fun produce(kind: String, screenShare: Boolean, paused: Boolean): String {
        val answer = socketService.requestResponse(
            HiveEvents.Sfu.PRODUCE.id,
            ProduceRequest.ADAPTER.encode(ProduceRequest(kind, screenShare, paused)),
        )
        // An empty producerId, which a null answer also gives, throws IllegalStateException, e.g.
        // "No video producer made" for kind "video".
        return ProducerMessage.ADAPTER.decode(answer ?: ByteArray(0)).producerId
            .ifEmpty { error("No $kind producer made") }
    }

    suspend fun pauseProducer(id: String) = send(HiveEvents.Sfu.PAUSE_PRODUCER, id)

    suspend fun resumeProducer(id: String) = send(HiveEvents.Sfu.RESUME_PRODUCER, id)

    suspend fun closeProducer(id: String) = send(HiveEvents.Sfu.CLOSE_PRODUCER, id)

    /** [onDisconnected] gets the id of each producer the server disconnects. */
    fun onProducerDisconnected(onDisconnected: (String) -> Unit) {
        socketService.subscribe(
            HiveEvents.Sfu.PRODUCER_DISCONNECTED.id,
            object : SocketServiceEventListener {
                // The payload decodes the same way as an answer, so a null payload gives the
                // callback the id "".
                override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) =
                    onDisconnected(ProducerMessage.ADAPTER.decode(payload ?: ByteArray(0)).producerId)
            },
        )
    }

    private suspend fun send(event: HiveEvents.Sfu, producerId: String) {
        // The answer is awaited but discarded, so these calls only wait for the round trip.
        socketService.requestResponse(event.id, ProducerMessage.ADAPTER.encode(ProducerMessage(producerId)))
    }
}
