/*
 * Ends a chat-room join by invoking the given callback exactly once.
 */
package io.evbenor.core.controllers

/**
 * Calls onComplete at once on the caller's thread; no work precedes it.
 */
internal fun reportChatRoomJoined(onComplete: () -> Unit) {
    onComplete()
}
