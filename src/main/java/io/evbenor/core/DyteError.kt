/*
 * Defines meeting and self error codes and the DyteError value that carries them to callers'
 * failure callbacks.
 */
package io.evbenor.core

/** An error code with its number and a text that says what went wrong. */
interface DyteErrorCode {
    val code: Int
    val description: String
}

class DyteError(val code: Int, val message: String?) {
    /**
     * A null message falls back to the code's description:
     * DyteError(MeetingErrorCodes.Inactive_Meeting) gives code 1003 and message "The meeting is
     * not active".
     */
    constructor(errorCode: DyteErrorCode, message: String? = null) :
        this(errorCode.code, message ?: errorCode.description)

    override fun toString(): String = "DyteError($code, $message)"
}

/**
 * Meeting codes run from 1001 to 1099, and self codes start at 2001, so the two enums never share
 * a number.
 */
enum class MeetingErrorCodes(override val code: Int, override val description: String) : DyteErrorCode {
    Meeting_Init_Failed(1001, "Failed to initialise the meeting"),
    Unauthorised_Participant(1002, "Unauthorised participant"),
    Inactive_Meeting(1003, "The meeting is not active"),
    Join_Room_Failed(1004, "Failed to join the room"),
    Join_Chat_Room_Failed(1005, "Failed to join the chat room"),
    Unknown_Error(1099, "Unknown error"),
}

enum class SelfErrorCodes(override val code: Int, override val description: String) : DyteErrorCode {
    Audio_Prod_Not_Supported(2001, "Audio production is not supported in this meeting"),
    Audio_Not_Permitted(2002, "Microphone permission not granted"),
    Audio_Not_Allowed(2003, "Publishing audio is not allowed"),
    Video_Prod_Not_Supported(2004, "Video production is not supported in this meeting"),
    Video_Not_Permitted(2005, "Camera permission not granted"),
    Video_Not_Allowed(2006, "Publishing video is not allowed"),
}
