/*
 * Builds a DyteChat for a meeting. create picks the chat controller class from the server-type
 * string and pairs it with a new ChatChannelController on the socket service. Of the constructor's
 * arguments, only the socket service is kept as a field. No channels are fetched here: the channel
 * controller starts with an empty list until its load is called.
 */
package io.evbenor.core.chat

import io.evbenor.core.chat.channel.ChatChannelController
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.feat.DyteChat
import io.evbenor.core.listeners.DyteChatChannelEventsListener
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.network.info.ChatChannelPermissions
import io.evbenor.core.network.info.ChatMessagePermissions
import io.evbenor.core.network.info.PrivateChatPermissions
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.socket.ISocketMessageResponseParser
import io.evbenor.core.socket.RoomNodeSocketService
import io.evbenor.core.socket.socketservice.SockratesSocketService

/** Builds the chat feature for the chat server type the caller picked. */
internal class DyteChatFactory(
    peerId: String,
    userId: String,
    displayName: String,
    self: DyteSelfParticipant,
    privateChat: PrivateChatPermissions,
    chatChannel: ChatChannelPermissions,
    chatMessage: ChatMessagePermissions,
    roomNode: RoomNodeSocketService,
    private val sockrates: SockratesSocketService,
    apiBaseUrl: String,
    platformUtilsProvider: IDytePlatformUtilsProvider,
    parser: ISocketMessageResponseParser,
    meetingType: DyteMeetingType,
    meetingId: String,
    chatChannelEventListeners: EventEmitter<DyteChatChannelEventsListener>?,
) {
    /** "socket-service" gives chat over the socket service; any other type, chat over the room node. */
    fun create(chatSocketServerType: String): DyteChat {
        // The match is exact and case-sensitive: "socket-service" gives the socket-service
        // controller, while "room-node", "" or "Socket-Service" all give the room-node controller.
        val chatController =
            if (chatSocketServerType == "socket-service") ChatSocketServiceController() else ChatRoomNodeController()
        // Every call builds a fresh channel controller, so channels loaded through an earlier
        // DyteChat are not shared.
        return DyteChat(chatController, ChatChannelController(sockrates))
    }
}
