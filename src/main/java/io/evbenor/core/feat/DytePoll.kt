package io.evbenor.core.feat

import io.evbenor.core.controllers.polls.BasePollsController

/** The meeting's polls feature. */
class DytePoll(private val pollsController: BasePollsController)
