/*
 * Measures named spans with the monotonic nanosecond clock, keeping start times in a concurrent
 * map.
 */
package io.evbenor.core.observability

import java.util.concurrent.ConcurrentHashMap

interface IDyteTracer {
    fun startTrace(name: String)

    fun endTrace(name: String)
}

/** Times named spans; an ended span's duration is logged at debug level. */
class DyteTracer : IDyteTracer {
    private val started = ConcurrentHashMap<String, Long>()

    override fun startTrace(name: String) {
        started[name] = System.nanoTime()
    }

    override fun endTrace(name: String) {
        val start = started.remove(name) ?: return
        // Integer division floors to whole milliseconds: a start at 1_000_000_000 ns and an end at
        // 1_250_999_999 ns logs 250. A name that was never started, or was already ended, logs
        // nothing, and starting a name again resets its start.
        DyteLogger.debug("trace::$name", mapOf("ms" to (System.nanoTime() - start) / 1_000_000))
    }
}
