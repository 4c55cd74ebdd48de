/*
 * Declares the listener types that the feature emitters are typed by, e.g.
 * EventEmitter<DyteRecordingEventsListener>. The memberless interfaces only fix which listeners an
 * emitter accepts.
 */
package io.evbenor.core.listeners

import io.evbenor.core.models.DyteJoinedMeetingParticipant

/** Listener types of the meeting's features; the library calls no member on these. */
interface DyteChatChannelEventsListener

interface DyteChatEventsListener

interface DytePluginEventsListener

interface DytePollEventsListener

interface DyteRecordingEventsListener

interface DyteStageEventListener

interface DyteWaitlistEventsListener

/** Changes of the joined participants; every member is a no-op unless overridden. */
interface DyteParticipantEventsListener {
    /**
     * Each callback receives the affected joined participant; defaults let an implementation
     * override just one.
     */
    fun onParticipantJoin(participant: DyteJoinedMeetingParticipant) {}

    fun onParticipantLeave(participant: DyteJoinedMeetingParticipant) {}

    fun onAudioUpdate(participant: DyteJoinedMeetingParticipant) {}

    fun onVideoUpdate(participant: DyteJoinedMeetingParticipant) {}

    fun onScreenShareStarted(participant: DyteJoinedMeetingParticipant) {}

    fun onScreenShareEnded(participant: DyteJoinedMeetingParticipant) {}
}
