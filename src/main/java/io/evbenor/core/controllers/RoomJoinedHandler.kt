/*
 * Handles a room join by launching the optional callback in a main-dispatcher coroutine, then
 * sending the controller's join stat event even when no callback is given.
 */
package io.evbenor.core.controllers

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal class RoomJoinedHandler(
    private val onRoomJoined: (() -> Unit)?,
    private val controller: Controller
) : () -> Unit {
    override fun invoke() {
        onRoomJoined?.let { callback -> MainScope().launch { callback() } }
        controller.sendCallJoinBeginCallStatEvent()
    }
}
