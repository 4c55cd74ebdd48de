package io.evbenor.core.events

/** Handed to the participant controller at construction; no caller uses a member of it. */
class EventMulticaster
