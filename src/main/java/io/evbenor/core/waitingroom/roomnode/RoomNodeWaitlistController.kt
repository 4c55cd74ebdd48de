/*
 * Tracks self's waitlist status in room-node meetings. At construction it subscribes to the
 * waitlist_accepted and waitlist_rejected socket events; each handler sets self.waitListStatus and
 * then tells the internal event listeners. onRoomJoined, given the join answer, marks self as
 * WAITING when the server waitlisted it.
 */
package io.evbenor.core.waitingroom.roomnode

import io.evbenor.core.controllers.ParticipantController
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.host.IHostController
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.socket.RoomNodeSocketService
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.waitingroom.BaseWaitlistController
import kotlinx.coroutines.CoroutineScope

/** The waiting room of a room-node meeting: the server's answers about self reach the internal listeners. */
class RoomNodeWaitlistController(
    roomNodeSocketService: RoomNodeSocketService,
    private val internalEventsEmitter: EventEmitter<InternalEvents>,
    private val self: DyteSelfParticipant,
    scope: CoroutineScope,
    participantController: ParticipantController,
    hostController: IHostController,
) : BaseWaitlistController() {
    /**
     * Registered in init, so the handlers are live as soon as the controller exists; the events
     * are matched by type and their null payload is not read.
     */
    init {
        roomNodeSocketService.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_WAITLIST_ACCEPTED,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    // The status is updated before emitting, so listeners reading self already see
                    // ACCEPTED.
                    self.waitListStatus = WaitListStatus.ACCEPTED
                    internalEventsEmitter.emitEvent { it.onWaitlistEntryAccepted() }
                }
            }
        )
        roomNodeSocketService.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_WAITLIST_REJECTED,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    self.waitListStatus = WaitListStatus.REJECTED
                    internalEventsEmitter.emitEvent { it.onWaitlistEntryRejected() }
                }
            }
        )
    }

    /**
     * A join answer without waitlisted, which then defaults to false, leaves the status unchanged;
     * only true sets WAITING.
     */
    override fun onRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {
        if (webSocketJoinRoomModel.waitlisted) self.waitListStatus = WaitListStatus.WAITING
    }
}
