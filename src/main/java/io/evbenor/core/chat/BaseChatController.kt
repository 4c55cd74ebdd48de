package io.evbenor.core.chat

import io.evbenor.core.events.EventEmitter
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.plugins.PluginChatSender

/** The meeting's chat; one subclass per chat server type. */
abstract class BaseChatController : EventEmitter<DyteChatEventsListener>(), PluginChatSender

/** Chat over the room-node socket. */
class ChatRoomNodeController : BaseChatController()

/** Chat over the socket service. */
class ChatSocketServiceController : BaseChatController()
