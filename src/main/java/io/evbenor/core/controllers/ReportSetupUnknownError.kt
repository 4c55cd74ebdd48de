/*
 * Fails setup through onInitFailed with a DyteError newly built from only the Unknown_Error code,
 * on each call.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.MeetingErrorCodes

/**
 * Reports a generic Unknown_Error; with a null callback the failure goes unreported.
 */
internal fun reportSetupUnknownError(onInitFailed: ((DyteError) -> Unit)?) {
    onInitFailed?.invoke(DyteError(MeetingErrorCodes.Unknown_Error))
}
