/*
 * Keeps the room's joined participants and its screen sharers, and tells participant listeners of
 * changes. The joined list is filled three ways: room-node peer-joined and peer-left events,
 * registered at construction; onRoomJoined, which takes the peers from the join answer; and
 * handleSocketServiceRoomJoined, which asks the socket service. Screen-share start and end keep a
 * second list, and each change triggers OnScreenShareUpdate on the event controller, which
 * forwards it to no meeting-room listener. setSelfParticipant must come first for self to be
 * filtered out of socket-service peers and for handleSelfPeerIdChange to rename self.
 */
package io.evbenor.core.controllers

import io.evbenor.core.chat.ChatEvents
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.EventMulticaster
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.host.IHostController
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.platform.IDyteVideoUtils
import io.evbenor.core.room.RoomSocketHandler
import io.evbenor.core.socket.RoomNodeSocketService
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.socketservice.SockratesSocketService
import io.evbenor.core.waitingroom.BaseWaitlistController
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CopyOnWriteArrayList
import socket.chat.RoomPeersResponse

/** Keeps the room's joined participants and tells participant listeners of their media. */
class ParticipantController(
    private val _mediaSoupController: MediaSoupController?,
    private val _useHive: Boolean,
    private val _participantInfo: ParticipantInfo,
    private val _photoVideoUtils: IDyteVideoUtils?,
    private val _roomNodeSocketService: RoomNodeSocketService,
    private val _hostController: IHostController,
    private val _roomNodeController: IRoomNodeController?,
    private val _coroutineScope: CoroutineScope,
    private val _eventController: EventController,
    private val _meetingType: DyteMeetingType,
    private val _socketService: SockratesSocketService? = null,
    private val _roomSocketHandler: RoomSocketHandler,
    private val _baseEventMulticaster: EventMulticaster,
) : EventEmitter<DyteParticipantEventsListener>(), InternalEvents {
    /**
     * Copy-on-write lists let socket handlers write while other threads iterate a stable snapshot;
     * every write copies the whole array.
     */
    internal val joinedParticipants = CopyOnWriteArrayList<DyteJoinedMeetingParticipant>()
    val screenshareParticipants = CopyOnWriteArrayList<DyteJoinedMeetingParticipant>()
    private var selfParticipant: DyteSelfParticipant? = null
    private var waitlistController: BaseWaitlistController? = null

    /**
     * The listeners are registered at construction, so peers can be added before any join; a later
     * onRoomJoined clears them.
     */
    init {
        _roomNodeSocketService.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_JOINED,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    // A payload that is not a WebSocketPeerModel throws ClassCastException inside
                    // the listener; a repeated join for one id adds a second entry.
                    val participant = participantOf(event.payload as WebSocketPeerModel)
                    joinedParticipants.add(participant)
                    emitEvent { it.onParticipantJoin(participant) }
                }
            }
        )
        _roomNodeSocketService.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_LEFT,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    val peerId = (event.payload as WebSocketPeerModel).id
                    // filter copies the matches first, so removal never touches the list being
                    // walked. Every entry with that id goes, each with its own leave event, and an
                    // unknown id does nothing.
                    joinedParticipants.filter { it.id == peerId }.forEach { participant ->
                        joinedParticipants.remove(participant)
                        // The screen-share update fires only when the leaving participant was in
                        // the screen-share list.
                        if (screenshareParticipants.remove(participant)) {
                            _eventController.triggerEvent(
                                DyteEventType.OnScreenShareUpdate(screenshareParticipants.toList())
                            )
                        }
                        emitEvent { it.onParticipantLeave(participant) }
                    }
                }
            }
        )
    }

    /** The room's peers at join time are the joined participants. */
    override fun onRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {
        joinedParticipants.clear()
        // These peers replace the list without any onParticipantJoin, so listeners hear nothing
        // for them.
        joinedParticipants.addAll(webSocketJoinRoomModel.peers.map(::participantOf))
    }

    private fun participantOf(peer: WebSocketPeerModel) =
        DyteJoinedMeetingParticipant(peer.id, peer.userId, peer.displayName)

    fun setSelfParticipant(selfParticipant: DyteSelfParticipant) {
        this.selfParticipant = selfParticipant
    }

    fun setWaitlistController(waitlistController: BaseWaitlistController) {
        this.waitlistController = waitlistController
    }

    /** The socket-service room's peers, self left out, are the joined participants. */
    suspend fun handleSocketServiceRoomJoined() {
        // A missing socket service and a null answer both throw IllegalStateException "No socket
        // service".
        val answer = _socketService?.requestResponse(ChatEvents.GET_ROOM_PEERS, ByteArray(0))
            ?: error("No socket service")
        // With self "p1" and peers "p1" and "p2", only "p2" is kept; before setSelfParticipant,
        // nothing is filtered out.
        val peers = RoomPeersResponse.ADAPTER.decode(answer).peers.filter { it.peerId != selfParticipant?.id }
        joinedParticipants.clear()
        joinedParticipants.addAll(peers.map { DyteJoinedMeetingParticipant(it.peerId, it.userId, it.displayName) })
    }

    /** Self goes on under the new peer id; the old one is no longer a peer of this room. */
    suspend fun handleSelfPeerIdChange(old: String, new: String) {
        // Without a self participant, only the removal runs; for example, changing "p1" to "p9"
        // drops every entry for "p1".
        selfParticipant?.id = new
        joinedParticipants.removeAll { it.id == old }
    }

    fun onAudioUpdate(participant: DyteJoinedMeetingParticipant) {
        emitEvent { it.onAudioUpdate(participant) }
    }

    fun onVideoUpdate(participant: DyteJoinedMeetingParticipant) {
        emitEvent { it.onVideoUpdate(participant) }
    }

    fun onPeerScreenShareStarted(participant: DyteJoinedMeetingParticipant) {
        // addIfAbsent keeps a single entry when the same start arrives twice, though both events
        // still fire.
        screenshareParticipants.addIfAbsent(participant)
        emitEvent { it.onScreenShareStarted(participant) }
        _eventController.triggerEvent(DyteEventType.OnScreenShareUpdate(screenshareParticipants.toList()))
    }

    fun onPeerScreenSharedEnded(participant: DyteJoinedMeetingParticipant) {
        // An absent participant is a no-op removal, but both events still fire.
        screenshareParticipants.remove(participant)
        emitEvent { it.onScreenShareEnded(participant) }
        _eventController.triggerEvent(DyteEventType.OnScreenShareUpdate(screenshareParticipants.toList()))
    }

    /** Drops the participant listeners. */
    fun releaseListeners() {
        super.dispose()
    }

    /**
     * Both lists are cleared before the listeners go, so no listener is called while the state is
     * emptied.
     */
    override fun dispose() {
        joinedParticipants.clear()
        screenshareParticipants.clear()
        releaseListeners()
    }
}
