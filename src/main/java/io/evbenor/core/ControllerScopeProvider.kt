package io.evbenor.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.newSingleThreadContext

/** Gives a controller one serial scope: its work runs one task at a time on one thread. */
open class ControllerScopeProvider {
    internal val serialScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + newSingleThreadContext("DyteSerial${hashCode()}"))

    fun getSerialScope(): CoroutineScope = serialScope
}
