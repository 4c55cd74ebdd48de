/*
 * Writes one fixed info line through DyteLogger; callers decide when it applies.
 */
package io.evbenor.core.controllers

import io.evbenor.core.observability.DyteLogger

/**
 * Only logs; requests no permission and changes no state.
 */
internal fun logPermissionsGranted() {
    DyteLogger.info("both audio and video platform permissions are granted")
}
