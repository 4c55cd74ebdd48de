/*
 * Reports a failed screen-share start, with reason "cancelled by user", to the given listener.
 */
package io.evbenor.core.media

import io.evbenor.core.listeners.DyteSelfEventsListener

internal object ShareCancelledCallback : (DyteSelfEventsListener) -> Unit {
    override fun invoke(it: DyteSelfEventsListener) =
        it.onScreenShareStartFailed("cancelled by user")
}
