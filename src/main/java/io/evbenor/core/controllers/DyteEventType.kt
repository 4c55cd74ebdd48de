/*
 * Defines the closed set of meeting events: room init, join, leave and end, live stream states,
 * tab, audio device, metadata, viewer count, screen share and plugin changes. Events with no
 * payload are singleton objects, so they compare by identity. Events that carry an exception,
 * participant, count, tab or list are classes, and a new instance is built for each occurrence.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.spotlight.ActiveTab

/**
 * Because the class is sealed, a `when` over these subtypes can be exhaustive without an else
 * branch.
 */
sealed class DyteEventType {
    object OnMeetingRoomInitStarted: DyteEventType()
    object OnMeetingRoomInitCompleted: DyteEventType()
    class OnMeetingRoomInitFailed(val exception: Exception) : DyteEventType()
    object OnMeetingRoomLeave: DyteEventType()
    object OnMeetingRoomLeaveStarted: DyteEventType()
    object OnMeetingRoomJoinStarted: DyteEventType()
    class OnMeetingRoomJoined(val participant: DyteJoinedMeetingParticipant) : DyteEventType()
    object OnMeetingEnded: DyteEventType()
    class OnActiveTabUpdate(val activeTab: ActiveTab): DyteEventType()
    class OnMeetingRoomJoinFailed(val exception: Exception) : DyteEventType()
    object OnAudioDevicesChanged : DyteEventType()
    object OnLiveStreamStarting : DyteEventType()
    object OnLiveStreamStarted : DyteEventType()
    object OnLiveStreamEnding : DyteEventType()
    object OnLiveStreamEnded : DyteEventType()
    object OnLiveStreamErrored : DyteEventType()
    class OnViewerCountUpdated(val count: Int) : DyteEventType()
    object OnMetaUpdate : DyteEventType()
    class OnScreenShareUpdate(val screenShares: List<DyteJoinedMeetingParticipant>) :
        DyteEventType()
    class OnPluginsUpdates(val activePlugins: List<DytePlugin>) :
        DyteEventType()
}
