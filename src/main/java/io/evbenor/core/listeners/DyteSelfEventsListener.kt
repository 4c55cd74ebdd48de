/*
 * Tells an app about self: its state, audio and video toggles, room messages, joins without camera
 * or mic permission, waitlist outcome, removal, device and permission changes, and screen share.
 */
package io.evbenor.core.listeners

import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.models.DyteVideoDevice
import io.evbenor.core.network.info.PresetPermissions

/** Events about the local participant; every member is a no-op unless overridden. */
interface DyteSelfEventsListener {
    fun onUpdate(self: DyteSelfParticipant) {}

    fun onAudioUpdate(audioEnabled: Boolean) {}

    fun onVideoUpdate(videoEnabled: Boolean) {}

    fun onRoomMessage(type: String, payload: Map<String, Any>) {}

    fun onMeetingRoomJoinedWithoutCameraPermission() {}

    fun onMeetingRoomJoinedWithoutMicPermission() {}

    fun onWaitlistEntryAccepted() {}

    fun onWaitlistEntryRejected() {}

    fun onRemovedFromMeeting() {}

    fun onVideoDeviceChanged(videoDevice: DyteVideoDevice) {}

    fun onPermissionsUpdated(permissions: PresetPermissions) {}

    fun onScreenShareStarted() {}

    fun onScreenShareStopped() {}

    /**
     * A caller that gives no reason, as DyteHive does when no screen stream comes back, delivers
     * an empty string.
     */
    fun onScreenShareStartFailed(reason: String = "") {}
}
