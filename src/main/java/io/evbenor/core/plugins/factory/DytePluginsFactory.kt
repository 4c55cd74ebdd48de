package io.evbenor.core.plugins.factory

import io.evbenor.core.controllers.EventController
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.feat.DytePlugins
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.network.IApiClient
import io.evbenor.core.network.info.PluginPermissions
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.plugins.PluginChatSender
import io.evbenor.core.plugins.PluginsController
import io.evbenor.core.socket.IRoomNodeSocketService
import io.evbenor.core.socket.ISocketMessageResponseParser
import io.evbenor.core.socket.socketservice.SockratesSocketService

/** Builds the plugins feature of a meeting from what the plugins need. */
internal class DytePluginsFactory(
    meetingTitle: String,
    roomName: String,
    orgId: String,
    selfPluginsPermissions: PluginPermissions,
    roomNodeSocketService: IRoomNodeSocketService,
    socketService: SockratesSocketService,
    apiClient: IApiClient,
    apiBaseUrl: String,
    platformUtilsProvider: IDytePlatformUtilsProvider,
    internalEventsEmitter: EventEmitter<InternalEvents>,
    socketMessageResponseParser: ISocketMessageResponseParser,
    pluginChatSender: PluginChatSender,
    participants: DyteRoomParticipants,
    self: DyteSelfParticipant,
    flutterNotifier: EventController,
) {
    /** Plugins keep no server state before join, so both server types start from an empty controller. */
    fun create(pluginSocketServerType: String, v1PluginsConfig: String): DytePlugins =
        DytePlugins(PluginsController())
}
