/*
 * Declares the recording base and its two server-type variants. All shown behaviour comes from
 * EventEmitter: recording listeners are added, emitted to, copied and disposed there. Neither
 * variant keeps its constructor arguments as properties, and the room-node variant takes
 * InternalEvents' no-op defaults.
 */
package io.evbenor.core.controllers

import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.listeners.DyteRecordingEventsListener
import io.evbenor.core.network.ApiClient
import io.evbenor.core.socket.RoomNodeSocketService
import io.evbenor.core.socket.socketservice.SockratesSocketService
import kotlinx.coroutines.CoroutineScope

/** The meeting's recording; one subclass per server type. */
abstract class RecordingController : EventEmitter<DyteRecordingEventsListener>() {
    /**
     * Its body is empty, so callers may run it any number of times, before or after join, with no
     * effect.
     */
    fun init() {
        // Nothing to set up: no caller-visible member of the recording needs state before join.
    }
}

/** Recording over the socket service. */
class RecordingSocketServiceController(
    apiClient: ApiClient,
    canRecord: Boolean,
    socketService: SockratesSocketService,
    scope: CoroutineScope,
) : RecordingController()

/** Recording over the room-node socket; it also hears the internal events. */
class RecordingRoomNodeController(
    apiClient: ApiClient,
    canRecord: Boolean,
    roomNodeSocketService: RoomNodeSocketService,
    scope: CoroutineScope,
) : RecordingController(), InternalEvents
