/*
 * Holds what MetaController.init reads from the caller: the token, the media settings and, for V1
 * tokens, a room name.
 */
package io.evbenor.core.controllers

/** The meeting a controller inits: its token, media wishes and base URL. */
class MeetingInfo(
    val authToken: String,
    val config: MeetingConfig,
    val baseUrl: String,
) {
    /** Set for a V1 token, which does not name its room. */
    var roomName: String? = null
}

class MeetingConfig(
    val enableAudio: Boolean,
    val enableVideo: Boolean,
)

/**
 * Gives the states a participant's stage membership can take.
 */
enum class StageStatus { ON_STAGE, OFF_STAGE, REQUESTED_TO_JOIN_STAGE, ACCEPTED_TO_JOIN_STAGE }

enum class PermissionType { CAMERA, MICROPHONE }
