package io.evbenor.core.socket.events.payloadmodel

import io.evbenor.core.socket.events.InboundMeetingEventType

/** A room-node message: its type and its payload parsed into the model the type names (or null). */
class InboundMeetingEvent(val type: InboundMeetingEventType, val payload: Any?)
