package io.evbenor.core.feat

/** Flags of a participant: whether it records, and whether it is hidden from the meeting or the webinar. */
data class ParticipantFlags(val recorder: Boolean, val hidden: Boolean, val webinarHidden: Boolean)
