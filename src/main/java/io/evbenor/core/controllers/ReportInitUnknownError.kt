/*
 * Fails meeting init through the optional callback with a DyteError newly built from only the
 * Unknown_Error code.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.MeetingErrorCodes

/**
 * Reports a generic Unknown_Error; nothing happens when the callback is null.
 */
internal fun reportInitUnknownError(onMeetingInitFailed: ((DyteError) -> Unit)?) {
    onMeetingInitFailed?.invoke(DyteError(MeetingErrorCodes.Unknown_Error))
}
