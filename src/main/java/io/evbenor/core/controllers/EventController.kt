/*
 * Translates DyteEventType values into calls on registered meeting-room listeners, using emitEvent
 * from EventEmitter. Events that carry data, matched with is, hand their payload on: an init or
 * join failure passes its exception, and an active-tab update passes the tab. Any event without a
 * meeting-room callback falls to the else branch and reaches no listener. For example, the
 * OnScreenShareUpdate that ParticipantController triggers is dropped here.
 */
package io.evbenor.core.controllers

import io.evbenor.core.events.EventEmitter
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener

interface IEventController {
    fun addListener(listener: DyteMeetingRoomEventsListener)

    fun triggerEvent(event: DyteEventType)

    fun dispose()
}

/** Tells the meeting-room listeners of each meeting event, by the callback that event names. */
class EventController(controller: Controller) :
    EventEmitter<DyteMeetingRoomEventsListener>(), IEventController {
    override fun triggerEvent(event: DyteEventType) {
        when (event) {
            DyteEventType.OnMeetingRoomInitStarted -> emitEvent { it.onMeetingInitStarted() }
            DyteEventType.OnMeetingRoomInitCompleted -> emitEvent { it.onMeetingInitCompleted() }
            is DyteEventType.OnMeetingRoomInitFailed -> emitEvent { it.onMeetingInitFailed(event.exception) }
            DyteEventType.OnMeetingRoomJoinStarted -> emitEvent { it.onMeetingRoomJoinStarted() }
            is DyteEventType.OnMeetingRoomJoined -> emitEvent { it.onMeetingRoomJoinCompleted() }
            is DyteEventType.OnMeetingRoomJoinFailed -> emitEvent { it.onMeetingRoomJoinFailed(event.exception) }
            DyteEventType.OnMeetingRoomLeaveStarted -> emitEvent { it.onMeetingRoomLeaveStarted() }
            DyteEventType.OnMeetingRoomLeave -> emitEvent { it.onMeetingRoomLeaveCompleted() }
            DyteEventType.OnMeetingEnded -> emitEvent { it.onMeetingEnded() }
            is DyteEventType.OnActiveTabUpdate -> emitEvent { it.onActiveTabUpdate(event.activeTab) }
            // The other events have no meeting-room callback.
            else -> Unit
        }
    }
}
