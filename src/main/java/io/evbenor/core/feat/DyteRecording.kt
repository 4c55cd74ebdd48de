/*
 * Wraps the meeting's single recording controller; the scope is held, but only the controller is
 * exposed.
 */
package io.evbenor.core.feat

import io.evbenor.core.controllers.RecordingController
import kotlinx.coroutines.CoroutineScope

/** The meeting's recording feature. */
class DyteRecording(private val recordingController: RecordingController, private val scope: CoroutineScope) {
    fun getRecordingController(): RecordingController = recordingController
}
