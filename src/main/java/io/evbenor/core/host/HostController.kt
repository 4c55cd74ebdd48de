package io.evbenor.core.host

import io.evbenor.core.controllers.HiveController
import io.evbenor.core.network.info.HostPermissions
import io.evbenor.core.room.RoomSocketHandler
import io.evbenor.core.socket.IRoomNodeSocketService
import io.evbenor.core.socket.socketservice.SockratesSocketService

/** What self may do as a host of the meeting. */
interface IHostController

/** Host actions over the room-node socket. */
class HostRoomNodeController(
    permissions: HostPermissions,
    roomNodeSocketService: IRoomNodeSocketService,
    roomSocketHandler: RoomSocketHandler,
) : IHostController

/** Host actions over the socket service, for hive meetings. */
class HostSocketServiceController(
    permissions: HostPermissions,
    socketService: SockratesSocketService,
    hiveController: HiveController,
    roomSocketHandler: RoomSocketHandler,
) : IHostController
