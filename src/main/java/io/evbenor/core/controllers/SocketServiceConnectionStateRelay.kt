/*
 * Relays socket-service connection states into controller.sockratesSocketServiceConnectionState.
 * Because emit may suspend, each change launches a coroutine on the controller's serialScope, and
 * the state arrives after the callback has returned.
 */
package io.evbenor.core.controllers

import io.evbenor.core.socket.socketservice.SocketServiceConnectionStateListener
import io.evbenor.sockrates.client.WebSocketConnectionState

import kotlinx.coroutines.launch

class SocketServiceConnectionStateRelay(
    private val controller: Controller
) : SocketServiceConnectionStateListener {
    override fun onConnectionStateChanged(newState: WebSocketConnectionState) {
        // emit may suspend, so it runs in serialScope; the listener returns without waiting.
        controller.serialScope.launch {
            controller.sockratesSocketServiceConnectionState.emit(newState)
        }
    }
}
