/*
 * Holds the meeting's active plugins and emits to plugin listeners. clear empties the list.
 */
package io.evbenor.core.plugins

import io.evbenor.core.events.EventEmitter
import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.listeners.DytePluginEventsListener

/** Keeps the meeting's active plugins for the plugin listeners. */
open class PluginsController : EventEmitter<DytePluginEventsListener>() {
    private val activePlugins = mutableListOf<DytePlugin>()

    /** Drops every active plugin, as on leaving or releasing the meeting. */
    fun clear() {
        activePlugins.clear()
    }
}
