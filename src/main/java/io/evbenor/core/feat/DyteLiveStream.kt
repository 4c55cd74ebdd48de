package io.evbenor.core.feat

import io.evbenor.core.controllers.Controller

/** The meeting's live-stream feature. */
class DyteLiveStream(private val controller: Controller)
