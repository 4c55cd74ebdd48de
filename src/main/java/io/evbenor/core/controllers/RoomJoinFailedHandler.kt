/*
 * Forwards a room-join error to an optional callback, launched as a main-dispatcher coroutine, and
 * does nothing when the callback is null.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal class RoomJoinFailedHandler(
    private val onRoomJoinFailed: ((error: DyteError) -> Unit)?
): (DyteError)-> Unit {
    override fun invoke(dyteError: DyteError) {
        onRoomJoinFailed?.let { callback -> MainScope().launch { callback(dyteError) } }
    }
}
