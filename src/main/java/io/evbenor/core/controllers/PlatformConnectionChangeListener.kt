/*
 * Registers onChange with the platform utils once, at construction; the instance keeps neither
 * argument and cannot unregister it.
 */
package io.evbenor.core.controllers

import io.evbenor.core.platform.IDytePlatformUtilsProvider

/** Calls [onChange] each time the platform reports a connectivity change. */
class PlatformConnectionChangeListener(
    platformUtilsProvider: IDytePlatformUtilsProvider,
    onChange: () -> Unit,
) {
    init {
        platformUtilsProvider.platformUtils.addConnectivityListener(onChange)
    }
}
