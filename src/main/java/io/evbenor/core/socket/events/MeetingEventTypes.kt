package io.evbenor.core.socket.events

import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketProducerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketRoomMessage
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import kotlinx.serialization.KSerializer

/**
 * Events the room-node socket receives: [eventName] is the socket.io event name, [payloadSerializer]
 * the model its payload is parsed into (null: the payload is not read).
 */
enum class InboundMeetingEventType(val eventName: String, internal val payloadSerializer: KSerializer<*>?) {
    WEB_SOCKET_PEER_MUTED("peer_muted", WebSocketPeerMuteModel.serializer()),
    WEB_SOCKET_PEER_UNMUTED("peer_unmuted", WebSocketPeerMuteModel.serializer()),
    WEB_SOCKET_PRODUCER_CLOSED("producer_closed", WebSocketProducerClosedModel.serializer()),
    WEB_SOCKET_MUTE_ALL_VIDEO("mute_all_video", null),
    WEB_SOCKET_DISABLE_VIDEO("disable_video", null),
    WEB_SOCKET_MUTE_ALL_AUDIO("mute_all_audio", null),
    WEB_SOCKET_DISABLE_AUDIO("disable_audio", null),
    WEB_SOCKET_ROOM_MESSAGE("room_message", WebSocketRoomMessage.serializer()),
    WEB_SOCKET_RESUME_CONSUMER("resume_consumer", WebSocketConsumerResumedModel.serializer()),

    /** The answer to [OutboundMeetingEventType.GET_ROOM_STATE]. */
    WEB_SOCKET_ROOM_STATE("room_state", WebSocketRoomStateModel.serializer()),
    ;

    companion object {
        fun fromEventName(name: String): InboundMeetingEventType =
            entries.firstOrNull { it.eventName == name } ?: error("Unknown room-node event $name")
    }
}

/** Events the room-node socket sends, by socket.io event name. */
enum class OutboundMeetingEventType(val eventName: String) {
    GET_ROOM_STATE("get_room_state"),
    MUTE_SELF_AUDIO("mute_self_audio"),
    UN_MUTE_SELF_AUDIO("unmute_self_audio"),
    CLOSE_PRODUCER("close_producer"),
}
