/*
 * Gives the request ids of chat-related socket-service request-response calls.
 */
package io.evbenor.core.chat

/** Socket-service event ids of chat meetings. */
internal object ChatEvents {
    const val GET_ROOM_PEERS = 200
    const val GET_CHAT_CHANNELS = 201
}
