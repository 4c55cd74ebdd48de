/*
 * On invocation, queues a screen-share stop on the hive's serial scope and marks auto-stop only if
 * one actually stopped.
 */
package io.evbenor.core.media

import kotlinx.coroutines.launch

internal class DisconnectCallback(private val hive: DyteHive) : () -> Unit {
    override fun invoke() {
        hive.serialScope.launch {
            val stopped = hive.stopShareScreen("Produce_Disconnected")

            if (stopped) {
                DyteUserMedia.markScreenShareToStopAutomatically()
            }
        }
    }
}
