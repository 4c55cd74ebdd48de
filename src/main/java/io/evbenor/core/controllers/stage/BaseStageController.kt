/*
 * Declares the stage base and its two server-type variants. The base emits stage events and is
 * also an InternalEvents receiver, but every internal callback keeps its no-op default. The
 * socket-service variant takes the socket service, scope, participant and self controllers, media
 * utils, the internal emitter and the meeting type. The room-node variant takes the host
 * controller, permissions and the room-node socket. Neither keeps these as properties, and the
 * internal constructors limit construction to this module.
 */
package io.evbenor.core.controllers.stage

import io.evbenor.core.controllers.ParticipantController
import io.evbenor.core.controllers.SelfController
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.host.IHostController
import io.evbenor.core.listeners.DyteStageEventListener
import io.evbenor.core.media.IDyteCommonMediaUtils
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.network.info.PresetPermissions
import io.evbenor.core.socket.IRoomNodeSocketService
import io.evbenor.core.socket.socketservice.SockratesSocketService
import kotlinx.coroutines.CoroutineScope

/** The meeting's stage; one subclass per stage server type. */
abstract class BaseStageController : EventEmitter<DyteStageEventListener>(), InternalEvents {
    /**
     * Its body is empty, so its order against subclass construction or join does not matter, and
     * repeated calls do nothing.
     */
    fun init() {
        // Nothing to set up: self's stage status is set when self is built, and no caller-visible
        // member of the stage needs more before join.
    }
}

/** Stage over the socket service. */
class StageSocketServiceController internal constructor(
    self: DyteSelfParticipant,
    socketService: SockratesSocketService,
    scope: CoroutineScope,
    participantController: ParticipantController,
    selfController: SelfController,
    mediaUtils: IDyteCommonMediaUtils,
    internalEventsEmitter: EventEmitter<InternalEvents>,
    meetingType: DyteMeetingType,
) : BaseStageController()

/** Stage over the room-node socket. */
class StageRoomNodeController internal constructor(
    self: DyteSelfParticipant,
    participantController: ParticipantController,
    hostController: IHostController,
    selfController: SelfController,
    permissions: PresetPermissions,
    roomNodeSocketService: IRoomNodeSocketService,
    scope: CoroutineScope,
) : BaseStageController()
