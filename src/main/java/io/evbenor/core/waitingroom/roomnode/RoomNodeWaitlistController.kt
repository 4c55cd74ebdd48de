package io.evbenor.core.waitingroom.roomnode

import io.evbenor.core.controllers.ParticipantController
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.host.IHostController
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.socket.RoomNodeSocketService
import io.evbenor.core.waitingroom.BaseWaitlistController
import kotlinx.coroutines.CoroutineScope

/** The waiting room of a room-node meeting. */
class RoomNodeWaitlistController(
    roomNodeSocketService: RoomNodeSocketService,
    internalEventsEmitter: EventEmitter<InternalEvents>,
    self: DyteSelfParticipant,
    scope: CoroutineScope,
    participantController: ParticipantController,
    hostController: IHostController,
) : BaseWaitlistController()
