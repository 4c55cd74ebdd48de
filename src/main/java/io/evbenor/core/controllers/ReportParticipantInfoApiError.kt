/*
 * Fails meeting init with the DyteError already held in the pair, so the callback never sees the
 * exception.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError

/**
 * Passes on only errorPair.second; the exception is discarded, null callback ignored.
 */
internal fun reportParticipantInfoApiError(onMeetingInitFailed: ((DyteError) -> Unit)?, errorPair: Pair<Exception, DyteError>) {
    onMeetingInitFailed?.invoke(errorPair.second)
}
