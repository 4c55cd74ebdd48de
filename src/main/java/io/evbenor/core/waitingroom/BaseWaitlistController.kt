package io.evbenor.core.waitingroom

import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.listeners.DyteWaitlistEventsListener

/** The meeting's waiting room; one subclass per server type. */
abstract class BaseWaitlistController : EventEmitter<DyteWaitlistEventsListener>(), InternalEvents
