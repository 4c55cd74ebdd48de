/*
 * Declares callbacks for meeting init, room join, room leave, meeting end and active-tab changes,
 * on top of the connection events; each has an empty default body, so implementers override only
 * the events they need.
 */
package io.evbenor.core.listeners

import io.evbenor.core.models.ActiveTabType
import io.evbenor.core.spotlight.ActiveTab

interface DyteMeetingRoomEventsListener: DyteConnectionEventListener {

    fun onMeetingInitStarted() {}

    fun onMeetingInitCompleted() {}

    fun onMeetingInitFailed(exception: Exception) {}

    fun onMeetingRoomJoinStarted() {}

    fun onMeetingRoomJoinCompleted() {}

    fun onMeetingRoomJoinFailed(exception: Exception) {}

    fun onMeetingRoomLeaveStarted() {}

    fun onMeetingRoomLeaveCompleted() {}

    fun onMeetingEnded() {}

    @Deprecated("Please use DyteMeetingRoomEventsListener.onActiveTabUpdate(activeTab: ActiveTab)")
    fun onActiveTabUpdate(id: String, tabType: ActiveTabType) {}

    /**
     * Both onActiveTabUpdate overloads have separate empty defaults, so overriding only one does
     * not handle calls made to the other.
     */
    fun onActiveTabUpdate(activeTab: ActiveTab) {}
}
