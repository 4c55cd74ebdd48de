/*
 * Notifies the given listener that screen sharing has stopped.
 */
package io.evbenor.core.media

import io.evbenor.core.listeners.DyteSelfEventsListener

internal object ShareStoppedCallback : (DyteSelfEventsListener) -> Unit {
    override fun invoke(it: DyteSelfEventsListener) = it.onScreenShareStopped()
}
