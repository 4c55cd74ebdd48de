/*
 * Turns connection state changes from two sockets, the room-node socket and the socket service,
 * into meeting-room connection events for DyteConnectionEventListener subscribers, and drives
 * reconnection. init must run first, because it sets the lateinit socket and emitter fields and
 * registers the listeners. When useHive is set, the socket service's state decides the public
 * events; otherwise the room-node socket's state does. Both sockets also get media listeners that
 * trigger rejoin and reconnect logic. All callbacks go through one serial scope, and the flags
 * prevConnected, startRetrying and reconnectingToMeetingRoom decide which event a state change
 * becomes.
 */
package io.evbenor.core.controllers

import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.listeners.DyteConnectionEventListener
import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.IRoomNodeSocketService
import io.evbenor.core.socket.SocketConnectionEvent
import io.evbenor.core.socket.SocketConnectionEventListener
import io.evbenor.core.socket.socketservice.ISockratesSocketService
import io.evbenor.core.socket.socketservice.SocketServiceConnectionStateListener
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import io.evbenor.sockrates.client.WebSocketConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import socket.room.JoinRoomRequest
import socket.room.Peer

/**
 *  Manages connections and their state
 *
 *  Monitors connections from the room-node socket and the socket service and emits overall connection events
 */
class SocketController(private val controllerContainer: Controller) :
    EventEmitter<DyteConnectionEventListener>() {
    private lateinit var oldSocket: IRoomNodeSocketService
    private lateinit var newSocket: ISockratesSocketService
    private lateinit var internalEmitter: EventEmitter<InternalEvents>
    /**
     * Set to true when a reconnect starts and cleared only by onConnected, so any further
     * reconnect request before the primary socket reports Connected returns early.
     */
    private var reconnectingToMeetingRoom = false
    private var useHive = false
    /**
     * Records whether a Connected state has been seen since init. It picks connected versus
     * reconnected and connecting versus reconnecting, and it hides connection failures after the
     * first success.
     */
    private var prevConnected = false
    /**
     * isAutoRetryEnabled treats every value except 0 as enabled, so the starting value of -1
     * counts as enabled.
     */
    private var retryingTimeIntervalInMillis: Long = -1
    /**
     * Makes onReconnectingToMeetingRoom fire only once per outage; onConnected resets it.
     */
    private var startRetrying = false
    private var platformConnectionNotif: PlatformConnectionChangeListener? = null
    /**
     * Every connection callback registered in init is launched on this serial scope, so events run
     * one at a time in arrival order and the state flags above are changed without locks.
     */
    private val serialScope = CoroutineScope(
        Dispatchers.IO.limitedParallelism(1)
    )

    /**
     * Resetting prevConnected here means the next Connected state is reported as a first
     * connection, not a reconnection.
     */
    fun init(useHive: Boolean) {
        oldSocket = controllerContainer.roomNodeSocketService
        newSocket = controllerContainer.sockratesSocketService
        internalEmitter = controllerContainer.internalEventEmitter
        this.useHive = useHive
        prevConnected = false

        // Only one socket is the primary source of connected, connecting, failed and disconnected
        // events, chosen by useHive.
        if (useHive) {
            DyteLogger.debug("SocketController::init::its a hive meeting, we're gonna use socket service to detect connections/disconnections")
            newSocket.addConnectionStateListener(object : SocketServiceConnectionStateListener {
                override fun onConnectionStateChanged(newState: WebSocketConnectionState) {
                    serialScope.launch { onNewSocketConnectionEvent(newState) }
                }
            })
        } else {
            DyteLogger.debug("SocketController::init::its a room-node meeting, we're gonna use room-node socket to detect connections/disconnections")
            oldSocket.addConnectionListener(object : SocketConnectionEventListener {
                override fun onConnectionEvent(event: SocketConnectionEvent) {
                    serialScope.launch { onOldSocketConnectionEvent(event) }
                }
            })
        }

        // These media listeners are added to both sockets whatever useHive is, so in hive mode the
        // socket service has both a state listener and a media listener.
        newSocket.addConnectionStateListener(object : SocketServiceConnectionStateListener {
            override fun onConnectionStateChanged(newState: WebSocketConnectionState) {
                serialScope.launch { onNewSocketConnectionMediaEvent(newState) }
            }
        })

        oldSocket.addConnectionListener(object : SocketConnectionEventListener {
            override fun onConnectionEvent(event: SocketConnectionEvent) {
                serialScope.launch { onOldSocketConnectionMediaEvent(event) }
            }
        })

        // A platform connectivity change always forces a full reconnect with a new peer id, queued
        // on the same serial scope.
        platformConnectionNotif =
            PlatformConnectionChangeListener(controllerContainer.platformUtilsProvider) {
                serialScope.launch { reconnectSocketsWithNewPeerId() }
            }
    }

    /**
     * Builds a JoinRoomRequest from the current peer id and self details, encodes it with its
     * ADAPTER, and sends it as a JOIN_ROOM request. Any exception is logged and swallowed, so
     * callers can't tell whether the join failed.
     */
    suspend fun joinRoomSockratesSocketService() {
        val peerId = controllerContainer.metaController.peerId
        val displayName = controllerContainer.selfController.self.name
        val userId = controllerContainer.selfController.self.userId

        try {
            if (useHive) {
                // roomUuid must be set before the request is built, because the request reads it
                // back from metaController. Hive meetings send an empty uuid.
                controllerContainer.metaController.roomUuid = ""
            } else {
                controllerContainer.metaController.roomUuid = controllerContainer.getRoomUuid()
            }

            val joinRoomRequest = JoinRoomRequest(
                peer = Peer(
                    peerId = peerId,
                    userId = userId,
                    displayName = displayName
                ),
                room_uuid = controllerContainer.metaController.roomUuid
            )
            val messageType = SocketServiceUtils.RoomEvent.JOIN_ROOM.id
            val message = JoinRoomRequest.ADAPTER.encode(joinRoomRequest)
            newSocket.requestResponse(messageType, message)
        } catch (e: Exception) {
            DyteLogger.error("Controller::sendJoinRoomSocketService::failed", e)
        }
    }

    private fun isAutoRetryEnabled(): Boolean {
        return retryingTimeIntervalInMillis != 0L
    }

    /**
     * Example trace from a fresh init: Connected emits connected; Disconnected emits disconnected;
     * Connecting emits reconnecting once; a second Connecting emits nothing; Connected emits
     * reconnected and clears both retry flags.
     */
    private fun onConnected() {
        reconnectingToMeetingRoom = false
        startRetrying = false
        if (!prevConnected) {
            emitEvent { it.onConnectedToMeetingRoom() }
        } else {
            emitEvent { it.onReconnectedToMeetingRoom() }
        }
        prevConnected = true
    }

    private fun onConnecting() {
        if (!prevConnected) {
            emitEvent { it.onConnectingToMeetingRoom() }
        } else {
            emitReconnectingIfNotEmittedBefore()
        }
    }

    /**
     * A failure is reported only before the first successful connection. Later failures emit
     * nothing here.
     */
    private fun onConnectFailed() {
        if (!prevConnected) {
            emitEvent { it.onMeetingRoomConnectionFailed() }
        }
    }

    /**
     * This is emitted on every Disconnected state, with no check against earlier emissions.
     */
    private fun onDisconnected() {
        emitEvent { it.onDisconnectedFromMeetingRoom() }
    }

    private fun emitReconnectingIfNotEmittedBefore() {
        if (prevConnected && isAutoRetryEnabled() && !startRetrying) {
            startRetrying = true
            emitEvent { it.onReconnectingToMeetingRoom() }
        }
    }

    /**
     * Primary handler for room-node meetings. Subtypes other than these four are ignored.
     */
    fun onOldSocketConnectionEvent(event: SocketConnectionEvent) {
        if (event is SocketConnectionEvent.Connected) {
            DyteLogger.debug("SocketController Connection::SocketIO Connected")
            onConnected()
        } else if (event is SocketConnectionEvent.Connecting) {
            DyteLogger.debug("SocketController Connection::SocketIO Connecting")
            onConnecting()
        } else if (event is SocketConnectionEvent.ConnectionFailed) {
            DyteLogger.warn("SocketController Connection::SocketIO ConnectionFailed")
            onConnectFailed()
        } else if (event is SocketConnectionEvent.Disconnected) {
            DyteLogger.error("SocketController Connection::SocketIO Disconnected")
            onDisconnected()
        }
    }

    /**
     * Primary handler for hive meetings, mapping the socket service states the same way as the
     * room-node handler does.
     */
    fun onNewSocketConnectionEvent(state: WebSocketConnectionState) {
        DyteLogger.debug("SocketController::${state::class.simpleName}")
        if (state is WebSocketConnectionState.Connected) {
            DyteLogger.debug("SocketController Connection::SocketService Connected")
            onConnected()
        } else if (state is WebSocketConnectionState.Connecting) {
            DyteLogger.debug("SocketController Connection::SocketService Connecting")
            onConnecting()
        } else if (state is WebSocketConnectionState.ConnectFailed) {
            DyteLogger.warn("SocketController Connection::SocketService ConnectFailed")
            onConnectFailed()
        } else if (state is WebSocketConnectionState.Disconnected) {
            DyteLogger.error("SocketController Connection::SocketService Disconnected")
            onDisconnected()
        }
    }

    /**
     * A Connected event is forwarded internally only for room-node meetings. A Disconnected event
     * starts a reconnect, except for the socket.io client-side disconnect reason, which this
     * controller itself causes during a reconnect.
     */
    suspend fun onOldSocketConnectionMediaEvent(event: SocketConnectionEvent) {
        DyteLogger.debug("SocketController::Old::${event::class.simpleName}")
        if (event is SocketConnectionEvent.Connected) {
            if (useHive.not()) {
                internalEmitter.emitEvent { it.onOldSocketReconnected() }
            }
        } else if (event is SocketConnectionEvent.Disconnected) {
            // Client-initiated disconnects need no reconnection
            if (event.reason == "io client disconnect") {
                return
            }
            reconnectSocketsWithNewPeerId()
        }
    }

    /**
     * In hive mode a Connected state is only announced internally. In room-node mode the socket
     * service has to rejoin the room itself, but only when self had already joined or is waiting
     * in the wait list.
     */
    suspend fun onNewSocketConnectionMediaEvent(state: WebSocketConnectionState) {
        DyteLogger.debug("SocketController::New::${state::class.simpleName}")

        if (state is WebSocketConnectionState.Connected) {
            if (useHive) {
                internalEmitter.emitEvent { it.onNewSocketReconnected() }
            } else {
                val selfReconnectedOrWaiting = controllerContainer.selfController._roomJoined ||
                        controllerContainer.selfController.self.waitListStatus == WaitListStatus.WAITING
                if (selfReconnectedOrWaiting) {
                    // Rejoin if old room joined event happened
                    joinRoomSockratesSocketService()
                }

            }
        } else if (state is WebSocketConnectionState.Disconnected) {
            // 1000 is a normal closure, no reconnection needed
            if (state.code == 1000) {
                return
            }
            reconnectSocketsWithNewPeerId()
        }
    }

    /**
     * The order matters: disconnect both sockets, take a new peer id, point each socket's URL at
     * it, update participants, then connect. This way the new connections carry the new id.
     */
    suspend fun reconnectSocketsWithNewPeerId() {
        DyteLogger.info("SocketController: reconnectSocketsWithNewPeerId $reconnectingToMeetingRoom")
        if (reconnectingToMeetingRoom) {
            DyteLogger.info("SocketController::reconnectSocketsWithNewPeerId::already in reconnection")
            return
        }
        // The flag is set before any suspending call, so a queued callback that runs while this
        // one is suspended sees it and returns.
        reconnectingToMeetingRoom = true
        internalEmitter.emitEvent { it.onReconnectStarted() }

        if (!useHive) {
            // Only errors from the room-node disconnect are caught and logged; the socket service
            // disconnect is not wrapped.
            try {
                oldSocket.disconnect()
            } catch (e: Exception) {
                DyteLogger.warn(
                    "SocketController: reconnectSocketsWithNewPeerId::error while disconnecting oldSocket", e
                )
            }
        }

        newSocket.disconnect()

        // The old id must be read before refreshPeerId replaces it, so that handleSelfPeerIdChange
        // gets both values.
        val oldPeerId = controllerContainer.selfController.self.id
        val newPeerId = controllerContainer.metaController.refreshPeerId()
        DyteLogger.info("SocketController::reconnectSocketsWithNewPeerId::rejoining with new peerId $newPeerId")
        if (!useHive) {
            oldSocket.refreshUrl(newPeerId)
        }
        newSocket.refreshUrl(newPeerId)
        controllerContainer.participantController.handleSelfPeerIdChange(oldPeerId, newPeerId)

        // The connects come last so that both sockets use URLs already refreshed with the new peer
        // id.
        if (!useHive) {
            oldSocket.connect()
        }
        newSocket.connect()
    }
}
