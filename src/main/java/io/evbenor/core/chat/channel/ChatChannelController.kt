package io.evbenor.core.chat.channel

/** The chat channels of a meeting. */
class ChatChannelController {
    suspend fun loadAllChatChannels(): Unit = TODO("Chat meetings: init, join, leave, release")
}
