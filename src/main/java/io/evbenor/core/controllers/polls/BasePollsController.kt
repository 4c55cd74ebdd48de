/*
 * Declares the polls base and its two server-type variants. All shown behaviour comes from
 * EventEmitter: poll listeners are added, emitted to and disposed there. Neither variant keeps its
 * permissions or socket argument as a property.
 */
package io.evbenor.core.controllers.polls

import io.evbenor.core.events.EventEmitter
import io.evbenor.core.listeners.DytePollEventsListener
import io.evbenor.core.network.info.PollPermissions
import io.evbenor.core.socket.IRoomNodeSocketService
import io.evbenor.core.socket.socketservice.SockratesSocketService

/** The meeting's polls; one subclass per polls server type. */
abstract class BasePollsController : EventEmitter<DytePollEventsListener>() {
    /**
     * Its body is empty, so repeated calls, or calls before or after join, change nothing.
     */
    fun init() {
        // Nothing to set up: no caller-visible member of the polls needs state before join.
    }
}

/** Polls over the socket service. */
class PollsSocketServiceController(permissions: PollPermissions, socketService: SockratesSocketService) :
    BasePollsController()

/** Polls over the room-node socket. */
class PollsRoomNodeController(permissions: PollPermissions, roomNodeSocketService: IRoomNodeSocketService) :
    BasePollsController()
