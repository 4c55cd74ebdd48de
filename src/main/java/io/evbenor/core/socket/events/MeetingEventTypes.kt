/*
 * Maps socket.io event names to enum entries for both directions of the room-node socket. Each
 * inbound entry also fixes how its payload is decoded. SocketMessageResponseParser finds the entry
 * by name with fromEventName and decodes the payload with payloadSerializer, giving an
 * InboundMeetingEvent whose payload has that model's type or is null. Outbound entries carry only
 * the name to emit.
 */
package io.evbenor.core.socket.events

import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketProducerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketProducedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketRoomMessage
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import kotlinx.serialization.KSerializer

/**
 * Events the room-node socket receives: [eventName] is the socket.io event name, [payloadSerializer]
 * the model its payload is parsed into (null: the payload is not read).
 */
enum class InboundMeetingEventType(val eventName: String, internal val payloadSerializer: KSerializer<*>?) {
    /**
     * Mute and unmute share one model, so a handler tells them apart by the event type, not by the
     * payload.
     */
    WEB_SOCKET_PEER_MUTED("peer_muted", WebSocketPeerMuteModel.serializer()),
    WEB_SOCKET_PEER_UNMUTED("peer_unmuted", WebSocketPeerMuteModel.serializer()),
    WEB_SOCKET_PRODUCER_CLOSED("producer_closed", WebSocketProducerClosedModel.serializer()),
    /**
     * With a null serializer the parser never decodes the payload, so these events arrive with a
     * null payload and carry meaning through their type alone.
     */
    WEB_SOCKET_MUTE_ALL_VIDEO("mute_all_video", null),
    WEB_SOCKET_DISABLE_VIDEO("disable_video", null),
    WEB_SOCKET_MUTE_ALL_AUDIO("mute_all_audio", null),
    WEB_SOCKET_DISABLE_AUDIO("disable_audio", null),
    WEB_SOCKET_ROOM_MESSAGE("room_message", WebSocketRoomMessage.serializer()),
    WEB_SOCKET_RESUME_CONSUMER("resume_consumer", WebSocketConsumerResumedModel.serializer()),

    /** The answer to [OutboundMeetingEventType.GET_ROOM_STATE]. */
    WEB_SOCKET_ROOM_STATE("room_state", WebSocketRoomStateModel.serializer()),

    // The answers to the join and media requests, and the media pushes.
    WEB_SOCKET_ROOM_JOINED("room_joined", WebSocketJoinRoomModel.serializer()),
    /**
     * These two answers decode into models from the outbound package: the router's codecs and
     * header extensions, and the created transport's ICE and DTLS data.
     */
    WEB_SOCKET_ROUTER_CAPABILITIES("router_rtp_capabilities", RouterCapabilitiesModel.serializer()),
    WEB_SOCKET_TRANSPORT_CREATED("webrtc_transport_created", WebRtcCreateTransportModel.serializer()),
    /**
     * No model: a connected transport is reported by the event alone.
     */
    WEB_SOCKET_TRANSPORT_CONNECTED("webrtc_transport_connected", null),
    WEB_SOCKET_PRODUCED("produced", WebSocketProducedModel.serializer()),
    WEB_SOCKET_NEW_CONSUMER("new_consumer", WebSocketConsumerModel.serializer()),
    WEB_SOCKET_CONSUMER_CLOSED("consumer_closed", WebSocketConsumerClosedModel.serializer()),
    WEB_SOCKET_PEER_JOINED("peer_joined", WebSocketPeerModel.serializer()),
    WEB_SOCKET_PEER_LEFT("peer_left", WebSocketPeerModel.serializer()),
    /**
     * Waitlist outcomes carry no payload; RoomNodeWaitlistController reacts to their type.
     */
    WEB_SOCKET_WAITLIST_ACCEPTED("waitlist_accepted", null),
    WEB_SOCKET_WAITLIST_REJECTED("waitlist_rejected", null),
    /**
     * The semicolon ends the entry list so the companion object can follow.
     */
    ;

    companion object {
        /**
         * Scans entries in declaration order and returns the first whose eventName equals name
         * exactly, case included; an unmatched name throws IllegalStateException, which propagates
         * out of parseResponse.
         */
        fun fromEventName(name: String): InboundMeetingEventType =
            entries.firstOrNull { it.eventName == name } ?: error("Unknown room-node event $name")
    }
}

/** Events the room-node socket sends, by socket.io event name. */
enum class OutboundMeetingEventType(val eventName: String) {
    /**
     * Unlike the inbound enum, these entries carry no serializer, only the name to emit.
     */
    GET_ROOM_STATE("get_room_state"),
    MUTE_SELF_AUDIO("mute_self_audio"),
    UN_MUTE_SELF_AUDIO("unmute_self_audio"),
    CLOSE_PRODUCER("close_producer"),
    JOIN_ROOM("join_room"),
    GET_ROUTER_RTP_CAPABILITIES("get_router_rtp_capabilities"),
    CREATE_WEBRTC_TRANSPORT("create_webrtc_transport"),
    CONNECT_WEBRTC_TRANSPORT("connect_webrtc_transport"),
    PRODUCE("produce"),
    CONSUMER_READY("consumer_ready"),
}
