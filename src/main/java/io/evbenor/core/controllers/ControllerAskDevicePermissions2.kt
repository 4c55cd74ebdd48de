package io.evbenor.core.controllers

import io.evbenor.core.observability.DyteLogger

/**
 * Only logs; requests no permission and changes no state.
 */
internal fun controllerAskDevicePermissions2() {
    DyteLogger.info("both audio and video platform permissions are granted")
}
