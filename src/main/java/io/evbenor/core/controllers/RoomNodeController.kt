/*
 * Joins self to the meeting room over the room-node socket and connects the mediasoup layer to it.
 * A join runs under mediaLock: it sends JOIN_ROOM and tells the internal listeners. It then either
 * parks its callbacks for the waiting room or loads the router capabilities and creates the
 * receive transport and then the send transport. The consumer handlers that init registers take
 * the same lock, as does releaseMedia on disconnect or reconnect. The two Controller extensions
 * report a failed join and, after a reconnect, call back into joinRoom.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.MeetingErrorCodes
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.media.IDyteCommonMediaUtils
import io.evbenor.core.media.IDyteMediaSoupUtils
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A failed room join: logged, told to the meeting-room listeners and to [onRoomJoinFailed]. */
internal fun Controller.reportJoinFailure(tag: String, e: Exception, onRoomJoinFailed: (DyteError) -> Unit) {
    DyteLogger.error("$tag::joinRoom failed", e)
    // Listeners get the raw exception through the event, while the callback gets a
    // Join_Room_Failed error that carries only e.message, which may be null.
    eventController.triggerEvent(DyteEventType.OnMeetingRoomJoinFailed(e))
    onRoomJoinFailed(DyteError(MeetingErrorCodes.Join_Room_Failed, e.message))
}

/** After a reconnect, a peer that had joined joins [room] again, on the serial scope. */
internal fun Controller.rejoin(tag: String, room: IRoomNodeController) {
    // If self never joined, there is nothing to restore, so nothing is launched.
    if (!selfController._roomJoined) return
    // joinRoom suspends on socket requests, so it is launched here because the non-suspending
    // reconnect callback that calls rejoin cannot wait for it.
    serialScope.launch {
        // Only the log hears how the rejoin ends; the callbacks of the first join are not called
        // again.
        room.joinRoom({ DyteLogger.info("$tag::rejoined") }, { DyteLogger.error("$tag::rejoin failed ${it.message}") })
    }
}

interface IRoomNodeController {
    suspend fun init()

    /**
     * In RoomNodeController the outcome arrives only through the two callbacks, because every
     * exception is caught; without init, offered consumers have no handler.
     */
    suspend fun joinRoom(onRoomJoined: () -> Unit, onRoomJoinFailed: (DyteError) -> Unit)

    suspend fun leaveRoom()
}

/** Joins and leaves the room on the room-node socket and feeds the mediasoup layer. */
class RoomNodeController(
    private val controller: Controller,
    mediaUtils: IDyteCommonMediaUtils,
) : IRoomNodeController, InternalEvents {
    /**
     * Both getters read through controller on every use, so if the socket or the SFU utils object
     * is replaced, the new one is used. The cast throws ClassCastException when sfuUtils is not
     * mediasoup.
     */
    private val socket get() = controller.roomNodeSocketService
    private val mediaSoup get() = controller.sfuUtils as IDyteMediaSoupUtils

    // A join, a media clean-up and taking a new consumer never interleave.
    private val mediaLock = Mutex()

    // The callbacks of a join the server holds in its waiting room.
    private var waitingJoin: Pair<() -> Unit, (DyteError) -> Unit>? = null

    /** Consumers the server offers go to the mediasoup layer, which tells the server once each is ready. */
    override suspend fun init() {
        listen(InboundMeetingEventType.WEB_SOCKET_NEW_CONSUMER) { event ->
            val consumer = event.payload as WebSocketConsumerModel
            // The server offers consumers as soon as it has made the receive transport, so the join
            // that stores that transport finishes first.
            mediaLock.withLock {
                // CONSUMER_READY goes out only when handleNewConsumer calls back, and carries the
                // consumer's id, e.g. {"id":"c1"}.
                mediaSoup.handleNewConsumer(consumer) {
                    socket.sendMessage(OutboundMeetingEventType.CONSUMER_READY, buildJsonObject { put("id", consumer.id) })
                }
            }
        }
        // Closing a consumer takes no lock, so it may run while a join or a clean-up holds
        // mediaLock.
        listen(InboundMeetingEventType.WEB_SOCKET_CONSUMER_CLOSED) { event ->
            mediaSoup.handleCloseConsumer(event.payload as WebSocketConsumerClosedModel)
        }
    }

    /**
     * Joins the room, hands the join answer to the internal listeners, loads the router's
     * capabilities and creates the receive transport, then the send transport, which produces media.
     * A peer the server puts in its waiting room joins once it is let in.
     */
    override suspend fun joinRoom(
        onRoomJoined: () -> Unit,
        onRoomJoinFailed: (DyteError) -> Unit,
    ) = mediaLock.withLock {
        // Any exception from the requests, the payload casts or the mediasoup calls ends in
        // reportJoinFailure; withLock releases the lock on either path.
        try {
            val self = controller.self
            val joined = socket.request(
                OutboundMeetingEventType.JOIN_ROOM,
                buildJsonObject {
                    put("displayName", self.name)
                    put("userId", self.userId)
                },
            ) as WebSocketJoinRoomModel
            // The join answer reaches the internal listeners before the waitlist check, so they
            // hear it for waitlisted peers as well.
            controller.internalEventEmitter.emitEvent { it.onRoomJoined(joined) }
            if (joined.waitlisted) {
                // Only the latest waitlisted join is kept: an earlier pair stored here is replaced
                // and never called.
                waitingJoin = onRoomJoined to onRoomJoinFailed
                return@withLock
            }
            // The router capabilities are loaded before any transport is created, following the
            // mediasoup order. The receive transport is created before the send transport.
            mediaSoup.loadRouterRtpCapabilities(
                socket.request(OutboundMeetingEventType.GET_ROUTER_RTP_CAPABILITIES, null) as RouterCapabilitiesModel,
            )
            // The consuming flag picks the side the server builds: true for receive, false for
            // send.
            mediaSoup.createWebRtcTransportRecv(createTransport(consuming = true), emptyList())
            mediaSoup.createWebRtcTransportProd(createTransport(consuming = false), emptyList())
            // OnMeetingRoomJoined fires only once both transports exist. A waitlisted join fires
            // it later, when the parked callbacks come back through joinRoom.
            controller.eventController.triggerEvent(DyteEventType.OnMeetingRoomJoined(self))
            onRoomJoined()
        } catch (e: Exception) {
            controller.reportJoinFailure("RoomNodeController", e, onRoomJoinFailed)
        }
    }

    /** The sockets are closed by now, which is the leave at the server; the consumers go. */
    override suspend fun leaveRoom() {
        // Unlike releaseMedia, this keeps producers and transports and takes no mediaLock.
        mediaSoup.cleanupConsumers()
    }

    override fun onWaitlistEntryAccepted() {
        val (onRoomJoined, onRoomJoinFailed) = waitingJoin ?: return
        // Clearing before the launch uses the parked callbacks once: a second acceptance finds
        // null and returns. The new joinRoom sends JOIN_ROOM again, and if it is waitlisted again
        // it parks the callbacks anew.
        waitingJoin = null
        controller.serialScope.launch { joinRoom(onRoomJoined, onRoomJoinFailed) }
    }

    /**
     * disconnectMedia and onReconnectStarted release the same media in the same way.
     */
    override fun disconnectMedia() = releaseMedia()

    /** A reconnect joins under a new peer id: the old producers, consumers and transports go. */
    override fun onReconnectStarted() = releaseMedia()

    /** Once the room-node socket is back, a peer that had joined joins again and produces anew. */
    override fun onOldSocketReconnected() = controller.rejoin("RoomNodeController", this)

    /**
     * The clean-up is launched so the non-suspending event callbacks return at once. Under
     * mediaLock it cannot run in the middle of a join or a new consumer. It removes producers,
     * then consumers, then the transports they use.
     */
    private fun releaseMedia() {
        controller.serialScope.launch {
            mediaLock.withLock {
                mediaSoup.cleanupProducers("disconnection cleanup")
                mediaSoup.cleanupConsumers()
                mediaSoup.cleanupTransport()
            }
        }
    }

    /**
     * Answers the server's transport model for one direction; any other answer type throws
     * ClassCastException, which joinRoom catches.
     */
    private suspend fun createTransport(consuming: Boolean) =
        socket.request(
            OutboundMeetingEventType.CREATE_WEBRTC_TRANSPORT,
            buildJsonObject { put("consuming", consuming) },
        ) as WebRtcCreateTransportModel

    /**
     * Wraps a suspending handler in the socket's listener interface, so each registration in init
     * reads as a plain block.
     */
    private fun listen(type: InboundMeetingEventType, handle: suspend (InboundMeetingEvent) -> Unit) {
        socket.addMessageEventListener(
            type,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) = handle(event)
            },
        )
    }
}
