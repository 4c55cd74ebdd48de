package io.evbenor.core.waitingroom.hive

import io.evbenor.core.controllers.ParticipantController
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.host.IHostController
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.socket.socketservice.SockratesSocketService
import io.evbenor.core.waitingroom.BaseWaitlistController
import kotlinx.coroutines.CoroutineScope

/** Host requests on the waiting room of a hive meeting. */
interface WaitlistHostSocketHandler

/** Waiting-room host requests over the socket service. */
class DefaultWaitlistHostSocketHandler(socketService: SockratesSocketService) : WaitlistHostSocketHandler

/** The waiting-room events of a hive meeting, over the socket service. */
class HiveWaitlistSubscription(socketService: SockratesSocketService)

/** The waiting room of a hive meeting. */
class HiveWaitlistController(
    hostSocketHandler: WaitlistHostSocketHandler,
    subscription: HiveWaitlistSubscription,
    internalEventsEmitter: EventEmitter<InternalEvents>,
    self: DyteSelfParticipant,
    scope: CoroutineScope,
    participantController: ParticipantController,
    hostController: IHostController,
) : BaseWaitlistController()
