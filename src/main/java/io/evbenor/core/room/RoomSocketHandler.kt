package io.evbenor.core.room

import io.evbenor.core.socket.socketservice.SockratesSocketService

/** Room requests of a meeting over a socket. */
interface RoomSocketHandler

/** Room requests over the socket service. */
class SocketServiceRoomSocketHandler(socketService: SockratesSocketService) : RoomSocketHandler
