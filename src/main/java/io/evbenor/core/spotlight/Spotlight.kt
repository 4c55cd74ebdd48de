package io.evbenor.core.spotlight

import io.evbenor.core.controllers.Controller
import io.evbenor.core.models.ActiveTabType
import kotlinx.coroutines.CoroutineScope

/** The tab the meeting shows to everyone. */
class ActiveTab(val id: String, val type: ActiveTabType)

/** The meeting's spotlight; the meta controller holds one. */
interface ISpotlightController

/** Spotlight over the socket service, for hive meetings. */
class HiveSpotlightController(controller: Controller, scope: CoroutineScope) : ISpotlightController

/** Spotlight for room-node meetings. */
class RoomNodeSpotlightController(controller: Controller, scope: CoroutineScope) : ISpotlightController
