/*
 * Fails init through onInitFailed with a DyteError newly built from only the Meeting_Init_Failed
 * code.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.MeetingErrorCodes

/**
 * Reports a fixed Meeting_Init_Failed error; a null callback makes this a no-op.
 */
internal fun reportRoomNodeDataFailure(onInitFailed: ((DyteError) -> Unit)?) {
    onInitFailed?.invoke(DyteError(MeetingErrorCodes.Meeting_Init_Failed))
}
