/*
 * Hands out the meeting's chat controller and, if the meeting was built with one, its chat channel
 * controller; otherwise that getter answers null.
 */
package io.evbenor.core.feat

import io.evbenor.core.chat.BaseChatController
import io.evbenor.core.chat.channel.ChatChannelController

/** The meeting's chat feature: its chat controller and its channel controller. */
class DyteChat(
    private val chatController: BaseChatController,
    private val chatChannelController: ChatChannelController?,
) {
    fun getChatController(): BaseChatController = chatController

    fun getChatChannelController(): ChatChannelController? = chatChannelController
}
