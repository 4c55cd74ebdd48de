/*
 * Provides a single coroutine scope that controllers inherit, in which one task's failure stays
 * isolated.
 */
package io.evbenor.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Gives a controller one serial scope: its work runs one task at a time. */
open class ControllerScopeProvider {
    /**
     * SupervisorJob keeps one failed task from cancelling the rest, and parallelism 1 runs them
     * one after another on the IO pool.
     */
    internal val serialScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
}
