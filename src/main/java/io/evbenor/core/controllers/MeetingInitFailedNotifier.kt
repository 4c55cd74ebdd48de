/*
 * Reports a failed meeting initialisation by passing the callback a DyteError with the
 * Meeting_Init_Failed code.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.MeetingErrorCodes

internal class MeetingInitFailedNotifier(private val callback: (DyteError) -> (Unit)) {
    suspend operator fun invoke() {
        callback(DyteError(MeetingErrorCodes.Meeting_Init_Failed))
    }
}
