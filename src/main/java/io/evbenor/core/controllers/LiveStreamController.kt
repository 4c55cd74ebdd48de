/*
 * ILiveStreamController declares no members, and LiveStreamController's init does nothing and
 * stores neither constructor argument.
 */
package io.evbenor.core.controllers

import io.evbenor.core.socket.socketservice.SockratesSocketService

/** The live stream of a meeting. */
interface ILiveStreamController

class LiveStreamController(controller: Controller, socketService: SockratesSocketService) : ILiveStreamController {
    fun init() {
        // Nothing to set up: no caller-visible member of the live stream needs state before join.
    }
}
