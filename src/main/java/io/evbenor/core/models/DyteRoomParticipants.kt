/*
 * Exposes the room's participants to callers. joined reads the participant controller's list on
 * each access, so it reflects the controller's state at that moment.
 */
package io.evbenor.core.models

import io.evbenor.core.controllers.ParticipantController
import io.evbenor.core.host.IHostController
import io.evbenor.core.waitingroom.BaseWaitlistController

/** The participants of the room, as the participant controller keeps them. */
class DyteRoomParticipants(
    private val participantController: ParticipantController,
    private val hostController: IHostController,
    private val waitlistController: BaseWaitlistController,
) {
    val joined: List<DyteJoinedMeetingParticipant>
        get() = participantController.joinedParticipants
}
