/*
 * Small stateless helpers: media support by meeting type, Kotlin values from JSON primitives, and
 * random peer ids.
 */
package io.evbenor.core.utils

import io.evbenor.core.models.DyteMeetingType
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import java.util.UUID

object DyteUtils {
    /** Chat meetings and audio rooms send no video. */
    fun getSupportsVideoProduction(meetingType: DyteMeetingType): Boolean =
        meetingType != DyteMeetingType.CHAT && meetingType != DyteMeetingType.AUDIO_ROOM

    /** Chat meetings send no audio. */
    fun getSupportsAudioProduction(meetingType: DyteMeetingType): Boolean =
        meetingType != DyteMeetingType.CHAT
}

object JsonUtils {
    /** The Kotlin value of a JSON primitive: a String, Boolean, Long or Double, or null for JSON null. */
    fun getPrimitiveValue(primitive: JsonPrimitive): Any? =
        when {
            // Checked first, so a quoted "null" or "42" stays a String.
            primitive.isString -> primitive.content
            // Only an unquoted null reaches here with content "null". Otherwise Boolean, Long and
            // Double are tried in turn: true gives a Boolean, 42 a Long, and 9223372036854775808,
            // too big for Long, a Double.
            primitive.content == "null" -> null
            else -> primitive.booleanOrNull ?: primitive.longOrNull ?: primitive.doubleOrNull
        }
}

/** Makes the peer id of a session. */
class PeerIdGenerator {
    /**
     * Each call yields a fresh random UUID string.
     */
    fun generate(): String = UUID.randomUUID().toString()
}
