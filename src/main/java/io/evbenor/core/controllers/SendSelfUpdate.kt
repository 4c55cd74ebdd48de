/*
 * Gives a self-events listener the current self participant, read from the self controller at call
 * time.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteSelfEventsListener

internal fun sendSelfUpdate(
    controller: Controller,
    listener: DyteSelfEventsListener,
) {
    // Delivers the current self once, synchronously, on the caller's thread.
    listener.onUpdate(controller.selfController.self)
}
