/*
 * Runs a hive meeting's join: it joins the socket-service room and the hive room, fans the join
 * answer out to internal listeners, and starts producing self's media. Meeting-room listeners hear
 * join-started first and joined last, and the caller's callback fires only after the joined event.
 * Any exception along the way skips the remaining steps and goes to reportJoinFailure with the
 * caller's failure callback. On reconnect, the old producers are dropped on the serial scope
 * before the rejoin.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.hive.HiveNodeSocketHandler
import io.evbenor.core.media.DyteHive
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.room.RoomSocketHandler
import io.evbenor.core.socket.socketservice.SockratesSocketService
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import socket.room.Peer

/** Joins and leaves a hive meeting's room through the socket service. */
class HiveController(
    private val controller: Controller,
    private val hiveNodeSocketHandler: HiveNodeSocketHandler,
    json: Json,
    socketService: SockratesSocketService,
    roomSocketHandler: RoomSocketHandler,
) : IRoomNodeController, InternalEvents {
    private var participants: DyteRoomParticipants? = null

    fun setData(participants: DyteRoomParticipants) {
        this.participants = participants
    }

    /** Nothing to set up: the media server's events are heard by [DyteHive]. */
    override suspend fun init() {}

    /**
     * Joins the socket-service room and the hive room, hands the hive room's peers to the internal
     * listeners, then produces self's media.
     */
    override suspend fun joinRoom(onRoomJoined: () -> Unit, onRoomJoinFailed: (DyteError) -> Unit) {
        try {
            val self = controller.self
            // The join-started event fires even when a later step fails, so listeners can see
            // started followed by failed.
            controller.eventController.triggerEvent(DyteEventType.OnMeetingRoomJoinStarted)
            controller.socketController.joinRoomSockratesSocketService()
            // The hive room must be joined after the socket-service room, because the peer is sent
            // with self's current id, user id and name.
            val joined = hiveNodeSocketHandler.joinRoom(Peer(self.id, self.userId, self.name))
            // Internal listeners get the join answer; ParticipantController's onRoomJoined, for
            // one, swaps its joined list for the answer's peers.
            controller.internalEventEmitter.emitEvent { it.onRoomJoined(joined) }
            (controller.sfuUtils as DyteHive).produceMedia()
            controller.eventController.triggerEvent(DyteEventType.OnMeetingRoomJoined(self))
            onRoomJoined()
        } catch (e: Exception) {
            controller.reportJoinFailure("HiveController", e, onRoomJoinFailed)
        }
    }

    /** The socket service is closed by now, which is the leave of the hive room at the server. */
    override suspend fun leaveRoom() {}

    /** A reconnect joins under a new peer id: the old peer id's producers go. */
    override fun onReconnectStarted() {
        // The drop is queued on the serial scope behind earlier controller work, and this method
        // returns at once.
        controller.serialScope.launch { (controller.sfuUtils as DyteHive).dropProducers() }
    }

    /** Once the socket service is back, a participant that had joined joins again and produces anew. */
    override fun onNewSocketReconnected() = controller.rejoin("HiveController", this)
}
