package io.evbenor.core.feat

import io.evbenor.core.controllers.stage.BaseStageController
import kotlinx.coroutines.CoroutineScope

/** The meeting's stage feature. */
class DyteStage(private val stageController: BaseStageController, private val scope: CoroutineScope)
