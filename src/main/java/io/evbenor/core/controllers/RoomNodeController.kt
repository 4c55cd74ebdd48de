package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.media.IDyteCommonMediaUtils

interface IRoomNodeController {
    suspend fun init()

    suspend fun joinRoom(onRoomJoined: () -> Unit, onRoomJoinFailed: (DyteError) -> Unit)

    suspend fun leaveRoom()
}

/** Joins and leaves the room on the room-node socket and feeds the mediasoup layer. */
class RoomNodeController(
    private val controller: Controller,
    private val mediaUtils: IDyteCommonMediaUtils,
) : IRoomNodeController, InternalEvents {
    override suspend fun init() {
        TODO("Room join and media: join, leave, self audio and video, screen share, remote media")
    }

    override suspend fun joinRoom(onRoomJoined: () -> Unit, onRoomJoinFailed: (DyteError) -> Unit) {
        TODO("Room join and media: join, leave, self audio and video, screen share, remote media")
    }

    override suspend fun leaveRoom() {
        TODO("Room join and media: join, leave, self audio and video, screen share, remote media")
    }
}
