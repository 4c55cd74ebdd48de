// Stand-in for the meeting backend's hive side, over the socket service: the hive node's rooms
// (peers that joined) and the hive media server's producers, made, paused and closed at a peer's
// request, disconnected by the server, or gone with the peer's connection.
package io.evbenor.stubserver

import io.evbenor.core.hive.HiveEvents
import socket.hive.HiveRoomJoined
import socket.hive.ProduceRequest
import socket.hive.ProducerMessage
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import socket.room.Peer as PeerMessage

class HiveRoom internal constructor(private val server: StubServer) {
    class Peer(val id: String, val userId: String, val displayName: String, val meeting: StubServer.Meeting)

    class Producer(
        val id: String,
        val peer: String,
        val kind: String,
        val screenShare: Boolean,
        @Volatile var paused: Boolean,
    )

    private val joined = ConcurrentHashMap<String, Peer>()
    private val producers = ConcurrentHashMap<String, Producer>()

    /** The peers in [meeting]'s hive room: joined, and still connected to the socket service. */
    fun peers(meeting: StubServer.Meeting): List<Peer> =
        joined.values.filter { it.meeting === meeting && it.id in server.socketServicePeers }

    fun producersOf(peerId: String): List<Producer> = producers.values.filter { it.peer == peerId }

    /** Disconnects [peerId]'s screen-share producer from the server side and tells the peer. */
    fun disconnectScreenShare(peerId: String) = producersOf(peerId).filter { it.screenShare }.forEach {
        producers.remove(it.id)
        server.pushToSocketService(
            peerId,
            HiveEvents.Sfu.PRODUCER_DISCONNECTED.id,
            ProducerMessage.ADAPTER.encode(ProducerMessage(it.id)),
        )
    }

    /** The end of [peerId]'s socket-service connection: its producers go, as at a media server. */
    internal fun disconnected(peerId: String) = producers.values.removeIf { it.peer == peerId }

    internal fun install() = with(server.socketServiceHandlers) {
        put(HiveEvents.Node.JOIN_ROOM.id) { r ->
            val peer = PeerMessage.ADAPTER.decode(r.payload)
            val meeting = r.participant.meeting
            val others = synchronized(this@HiveRoom) {
                peers(meeting).also { joined[r.peerId] = Peer(r.peerId, peer.userId, peer.displayName, meeting) }
            }
            HiveRoomJoined.ADAPTER.encode(HiveRoomJoined(others.map { PeerMessage(it.id, it.userId, it.displayName) }))
        }
        put(HiveEvents.Sfu.PRODUCE.id) { r ->
            val request = ProduceRequest.ADAPTER.decode(r.payload)
            val id = if (joined[r.peerId] == null) "" else UUID.randomUUID().toString()
            if (id.isNotEmpty()) {
                producers[id] = Producer(id, r.peerId, request.kind, request.screenShare, request.paused)
            }
            ProducerMessage.ADAPTER.encode(ProducerMessage(id))
        }
        // Pausing and resuming only flip the flag. No media passes through this hive side, while a
        // media server stops and restarts forwarding the producer's packets.
        put(HiveEvents.Sfu.PAUSE_PRODUCER.id) { r -> ownProducer(r)?.paused = true; ByteArray(0) }
        put(HiveEvents.Sfu.RESUME_PRODUCER.id) { r -> ownProducer(r)?.paused = false; ByteArray(0) }
        put(HiveEvents.Sfu.CLOSE_PRODUCER.id) { r -> ownProducer(r)?.let { producers.remove(it.id) }; ByteArray(0) }
    }

    private fun ownProducer(r: StubServer.SocketServiceRequest) =
        producers[ProducerMessage.ADAPTER.decode(r.payload).producerId]?.takeIf { it.peer == r.peerId }
}

private val hiveRooms = ConcurrentHashMap<StubServer, HiveRoom>()

/** This server's hive side. */
val StubServer.hive: HiveRoom get() = hiveRooms.getValue(this)

internal fun StubServer.installHiveRoom() {
    hiveRooms[this] = HiveRoom(this).also { it.install() }
}
