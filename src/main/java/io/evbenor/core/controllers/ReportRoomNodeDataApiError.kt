/*
 * Fails init with the prebuilt DyteError taken unchanged from the pair's second element.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError

/**
 * Forwards only the DyteError half; the exception is dropped, null callback ignored.
 */
internal fun reportRoomNodeDataApiError(onInitFailed: ((DyteError) -> Unit)?, errorPair: Pair<Exception, DyteError>) {
    onInitFailed?.invoke(errorPair.second)
}
