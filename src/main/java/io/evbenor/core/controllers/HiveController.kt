package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.hive.HiveNodeSocketHandler
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.room.RoomSocketHandler
import io.evbenor.core.socket.socketservice.SockratesSocketService
import kotlinx.serialization.json.Json

/** Joins and leaves a hive meeting's room through the socket service. */
class HiveController(
    controller: Controller,
    hiveNodeSocketHandler: HiveNodeSocketHandler,
    json: Json,
    socketService: SockratesSocketService,
    roomSocketHandler: RoomSocketHandler,
) : IRoomNodeController, InternalEvents {
    private var participants: DyteRoomParticipants? = null

    fun setData(participants: DyteRoomParticipants) {
        this.participants = participants
    }

    override suspend fun init(): Unit = TODO("Hive meetings: init, join, self media, leave")

    override suspend fun joinRoom(onRoomJoined: () -> Unit, onRoomJoinFailed: (DyteError) -> Unit): Unit =
        TODO("Hive meetings: init, join, self media, leave")

    override suspend fun leaveRoom(): Unit = TODO("Hive meetings: init, join, self media, leave")
}
