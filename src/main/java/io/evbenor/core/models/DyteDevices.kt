/*
 * Describes audio and video devices for callers. Each device pairs the platform's id with a type
 * whose displayName is a readable label.
 */
package io.evbenor.core.models

enum class AudioDeviceType(val displayName: String) {
    MICROPHONE("Microphone"),
    SPEAKER("Speaker"),
    UNKNOWN("Unknown"),
}

enum class VideoDeviceType(val displayName: String) {
    FRONT("Front camera"),
    REAR("Back camera"),
    UNKNOWN("Unknown"),
}

data class DyteAudioDevice(val id: String, val type: AudioDeviceType)

data class DyteVideoDevice(val id: String, val type: VideoDeviceType)
