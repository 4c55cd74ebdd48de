/*
 * Models the local participant on top of the joined-participant model, adding stage status, preset
 * permissions, waitlist status and flags. Audio starts from the constructor's value, while video
 * stays disabled as in the base class. Permissions start from the participant info's preset and
 * can later be replaced whole through updatePermissions.
 */
package io.evbenor.core.models

import io.evbenor.core.controllers.IMetaController
import io.evbenor.core.controllers.ParticipantController
import io.evbenor.core.controllers.PermissionController
import io.evbenor.core.controllers.SelfController
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.feat.ParticipantFlags
import io.evbenor.core.host.IHostController
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.network.info.PresetPermissions

/** The local participant. */
class DyteSelfParticipant internal constructor(
    id: String,
    userId: String,
    name: String,
    picture: String?,
    audioEnabledPrivate: Boolean,
    customParticipantId: String?,
    val flags: ParticipantFlags,
    val presetName: String,
    selfController: SelfController,
    initialParticipantInfo: ParticipantInfo,
    participantController: ParticipantController,
    metaController: IMetaController,
    hostController: IHostController,
    permissionController: PermissionController,
) : DyteJoinedMeetingParticipant(id, userId, name, picture, customParticipantId) {
    /**
     * Starts OFF_STAGE, so PresetPermissions.canPublishAudio and canPublishVideo return false for
     * this value until the library sets ON_STAGE.
     */
    internal var _stageStatus: StageStatus = StageStatus.OFF_STAGE
    val stageStatus: StageStatus
        get() = _stageStatus

    var permissions: PresetPermissions = initialParticipantInfo.presetInfo.permissions
        private set

    var waitListStatus: WaitListStatus = WaitListStatus.NONE
        internal set

    init {
        _audioEnabled = audioEnabledPrivate
    }

    fun updatePermissions(permissions: PresetPermissions) {
        this.permissions = permissions
    }
}
