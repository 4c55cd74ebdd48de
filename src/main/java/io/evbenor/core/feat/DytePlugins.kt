/*
 * Exposes the meeting's plugins controller and passes clear straight through to it.
 */
package io.evbenor.core.feat

import io.evbenor.core.plugins.PluginsController

/** The meeting's plugins feature. */
class DytePlugins(private val pluginsController: PluginsController) {
    fun getPluginsController(): PluginsController = pluginsController

    fun clear() {
        pluginsController.clear()
    }
}
