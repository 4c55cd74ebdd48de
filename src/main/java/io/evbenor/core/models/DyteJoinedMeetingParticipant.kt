/*
 * Models a room participant whose media state lives in internal underscore fields written by the
 * library. Callers read that state through getter-only properties.
 */
package io.evbenor.core.models

import io.evbenor.webrtc.VideoStreamTrack

/** A participant in the joined room, with the media state and tracks the room gives for it. */
open class DyteJoinedMeetingParticipant(
    id: String,
    val userId: String,
    val name: String,
    val picture: String? = null,
    val clientSpecificId: String? = null,
) {
    /** A reconnect gives the local participant a new peer id. */
    var id: String = id
        internal set
    /**
     * Audio and video start disabled with no tracks. The public properties read these fields on
     * every access, so a change shows at the next read.
     */
    internal var _audioEnabled: Boolean = false
    internal var _videoEnabled: Boolean = false
    internal var _videoTrack: VideoStreamTrack? = null
    internal var _screenShareTrack: VideoStreamTrack? = null

    val audioEnabled: Boolean
        get() = _audioEnabled
    val videoEnabled: Boolean
        get() = _videoEnabled
    val videoTrack: VideoStreamTrack?
        get() = _videoTrack
    val screenShareTrack: VideoStreamTrack?
        get() = _screenShareTrack
}
