package io.evbenor.core.feat

import io.evbenor.core.controllers.MetaController

/** The meeting's meta data feature. */
class DyteMeta(private val metaController: MetaController)
