/*
 * Holds the meeting init input and the shared enums. The V1 and V2 info differ only in whether a
 * room name is given, and both default to audio and video enabled. The enums name init progress,
 * view types, media permission answers, waitlist status and the kind of active tab.
 */
package io.evbenor.core.models

/** What a caller needs to init a meeting with a V1 token: the room name comes separately. */
data class DyteMeetingInfo(
    val roomName: String,
    val authToken: String,
    val enableAudio: Boolean = true,
    val enableVideo: Boolean = true,
    val baseUrl: String = "evbenor.io",
)

/** What a caller needs to init a meeting with a V2 token, which names its meeting itself. */
data class DyteMeetingInfoV2(
    val authToken: String,
    val enableAudio: Boolean = true,
    val enableVideo: Boolean = true,
    val baseUrl: String = "evbenor.io",
)

enum class DyteMeetingState { NotInitialised, InitStarted, InitCompleted, InitFailed }

enum class DyteMeetingType { GROUP_CALL, WEBINAR, AUDIO_ROOM, LIVESTREAM, CHAT }

enum class DyteMediaPermission { ALLOWED, NOT_ALLOWED, CAN_REQUEST }

enum class WaitListStatus { NONE, WAITING, ACCEPTED, REJECTED }

enum class ActiveTabType { SCREENSHARE, PLUGIN }
