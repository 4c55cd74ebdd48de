/*
 * Fails meeting init through the optional callback, building a new DyteError from only the
 * Meeting_Init_Failed code on each call.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.MeetingErrorCodes

/**
 * Reports a fixed Meeting_Init_Failed error; nothing happens when the callback is null.
 */
internal fun reportParticipantInfoFailure(onMeetingInitFailed: ((DyteError) -> Unit)?) {
    onMeetingInitFailed?.invoke(DyteError(MeetingErrorCodes.Meeting_Init_Failed))
}
