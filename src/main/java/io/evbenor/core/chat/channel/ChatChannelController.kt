/*
 * Fetches a meeting's chat channels in one socket-service request, decodes the protobuf answer,
 * and keeps the result for later reads.
 */
package io.evbenor.core.chat.channel

import io.evbenor.core.chat.ChatEvents
import io.evbenor.core.socket.socketservice.SockratesSocketService
import socket.chat.ChatChannelsResponse

data class DyteChatChannel(val id: String, val displayName: String)

/** The chat channels of a meeting, fetched over the socket service. */
class ChatChannelController internal constructor(private val socketService: SockratesSocketService) {
    /**
     * Volatile makes a list stored by one thread's load visible to readers on other threads.
     */
    @Volatile
    var channels: List<DyteChatChannel> = emptyList()
        private set

    suspend fun loadAllChatChannels(): List<DyteChatChannel> {
        // A null answer becomes empty bytes, which decode to a message with no channels, so
        // channels becomes empty rather than failing.
        val answer = socketService.requestResponse(ChatEvents.GET_CHAT_CHANNELS, ByteArray(0)) ?: ByteArray(0)
        // Only id and display name are kept from each decoded channel, and the list is replaced
        // whole, never merged with earlier results.
        channels = ChatChannelsResponse.ADAPTER.decode(answer).channels.map { DyteChatChannel(it.id, it.displayName) }
        return channels
    }
}
