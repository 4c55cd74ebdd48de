package io.evbenor.core.plugins

/** What the plugins get to send chat through; the chat controller is one. No caller uses a member yet. */
interface PluginChatSender
