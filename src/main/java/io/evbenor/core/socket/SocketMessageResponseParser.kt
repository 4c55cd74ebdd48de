/*
 * Turns a room-node socket message, a JSON object text, into an InboundMeetingEvent. parseResponse
 * reads the "type" string, maps it to an InboundMeetingEventType and hands the optional "payload"
 * to parse. parse decodes that payload with the serializer the type carries, through the shared
 * BaseApiService.json.
 */
package io.evbenor.core.socket

import io.evbenor.core.network.BaseApiService
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

interface ISocketMessageResponseParser {
    /** Parses a room-node message `{"type": <event name>, "payload": ...}`. */
    fun parseResponse(response: String): InboundMeetingEvent
}

class SocketMessageResponseParser : ISocketMessageResponseParser {
    override fun parseResponse(response: String): InboundMeetingEvent {
        // Throws when the text is not a JSON object or has no "type" key; fromEventName throws on
        // a name no entry has.
        val message = BaseApiService.json.parseToJsonElement(response).jsonObject
        return parse(
            InboundMeetingEventType.fromEventName(message.getValue("type").jsonPrimitive.content),
            message["payload"],
        )
    }

    /** The payload parsed into the model [type] names; null when the type has none or the payload is absent. */
    fun parse(type: InboundMeetingEventType, payload: JsonElement?): InboundMeetingEvent {
        val serializer = type.payloadSerializer
        // A payload of JSON null counts as absent, so {"type":"peer_left","payload":null} yields a
        // null model instead of a decoding error.
        val model =
            if (serializer == null || payload == null || payload is JsonNull) null
            else BaseApiService.json.decodeFromJsonElement(serializer, payload)
        return InboundMeetingEvent(type, model)
    }
}
