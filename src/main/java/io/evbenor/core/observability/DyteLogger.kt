/*
 * Formats and filters the library's log lines. The threshold is read once, when the object loads.
 * Each overload folds its fields map or exception into one message, and every line carries the
 * current context. init prefixes the context with the peer id, and setPostInitInfo replaces it
 * with the organisation and room.
 */
package io.evbenor.core.observability

import io.evbenor.core.controllers.Controller

/**
 * The library's log. Lines at or above the level named by the system property `evbenor.log`
 * (debug, info, warn, error; default warn) go to standard error, tagged with the meeting context.
 */
object DyteLogger {
    private enum class Level { DEBUG, INFO, WARN, ERROR }

    /**
     * Levels compare by declaration order, so a property value of "info" prints INFO, WARN and
     * ERROR. An absent or unknown value gives WARN.
     */
    private val threshold: Level =
        Level.entries.firstOrNull { it.name.equals(System.getProperty("evbenor.log"), true) } ?: Level.WARN

    @Volatile
    private var context: String = ""

    fun init(controller: Controller) {
        // trim removes the trailing space while the context is still empty.
        context = "peer=${controller.metaController.peerId} $context".trim()
    }

    fun setPostInitInfo(organizationId: String, roomName: String) {
        context = "org=$organizationId room=$roomName"
    }

    fun debug(message: String) = log(Level.DEBUG, message)

    fun debug(message: String, fields: Map<String, Any?>) = log(Level.DEBUG, "$message $fields")

    fun info(message: String) = log(Level.INFO, message)

    fun info(message: String, fields: Map<String, Any?>) = log(Level.INFO, "$message $fields")

    fun warn(message: String) = log(Level.WARN, message)

    fun warn(message: String, fields: Map<String, Any?>) = log(Level.WARN, "$message $fields")

    fun warn(message: String, e: Exception) = log(Level.WARN, "$message: $e")

    fun error(message: String) = log(Level.ERROR, message)

    fun error(message: String, e: Exception) = log(Level.ERROR, "$message: $e")

    fun error(message: String, fields: Map<String, Any?>) = log(Level.ERROR, "$message $fields")

    private fun log(level: Level, message: String) {
        if (level >= threshold) System.err.println("[${level.name}] [$context] $message")
    }
}
