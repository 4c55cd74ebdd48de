/*
 * Describes the participant-info answer that ApiClient decodes: the participant, its organisation
 * and its preset, whose permissions decide what the local participant may do. Sections the server
 * omits take defaults, and mediaRoomType is kept outside the JSON and set after decoding.
 */
package io.evbenor.core.network.info

import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.models.DyteMediaPermission
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonObject

/** The participant-info answer of the REST API: who the auth token names and the preset it holds. */
@Serializable
data class ParticipantInfo(
    val id: String,
    val name: String,
    val picture: String? = null,
    val clientSpecificId: String? = null,
    val organizationId: String,
    val presetInfo: PresetInfo,
)

@Serializable
data class PresetInfo(
    val name: String,
    val config: PresetConfig,
    val permissions: PresetPermissions,
    val ui: JsonObject? = null,
)

/** `viewType` is the name of a [io.evbenor.core.models.DyteMeetingType] constant. */
@Serializable
data class PresetConfig(val viewType: String)

/**
 * A section missing from the JSON takes its default. Chat then denies everything, the other
 * sections are empty, userConfig is null and canRecord is false.
 */
@Serializable
data class PresetPermissions(
    val media: MediaPermissions,
    val chat: ChatPermissions = ChatPermissions(canSend = false, text = false, files = false),
    val host: HostPermissions = HostPermissions(),
    val plugins: PluginPermissions = PluginPermissions(),
    val polls: PollPermissions = PollPermissions(),
    val privateChat: PrivateChatPermissions = PrivateChatPermissions(),
    val chatChannel: ChatChannelPermissions = ChatChannelPermissions(),
    val chatMessage: ChatMessagePermissions = ChatMessagePermissions(),
    val userConfig: UserConfig? = null,
    @SerialName("canRecord") private val recordAllowed: Boolean = false,
) {
    // Set from the room-node data once init knows which media server the meeting uses.
    @Transient
    private var mediaRoomType: DyteMediaRoomType? = null

    fun setMediaRoomType(type: DyteMediaRoomType) {
        mediaRoomType = type
    }

    fun getMediaRoomType(): DyteMediaRoomType? = mediaRoomType

    fun canRecord(): Boolean = recordAllowed

    /**
     * Needs both the preset flag and ON_STAGE. For example, canPublishAudio true with OFF_STAGE
     * gives false.
     */
    fun canPublishAudio(stageStatus: StageStatus): Boolean =
        media.canPublishAudio && stageStatus == StageStatus.ON_STAGE

    fun canPublishVideo(stageStatus: StageStatus): Boolean =
        media.canPublishVideo && stageStatus == StageStatus.ON_STAGE
}

/**
 * canPublishAudio and canPublishVideo have no default, so an answer lacking either one fails to
 * decode.
 */
@Serializable
data class MediaPermissions(
    val canPublishAudio: Boolean,
    val canPublishVideo: Boolean,
    val screenshare: DyteMediaPermission = DyteMediaPermission.NOT_ALLOWED,
)

@Serializable
data class ChatPermissions(val canSend: Boolean, val text: Boolean, val files: Boolean)

@Serializable
data class UserConfig(val maxScreenShareCount: Int? = null)

// The sections below carry no field that this code reads yet.
@Serializable
class HostPermissions

/**
 * BaseApiService's Json ignores unknown keys, so these empty classes accept whatever object the
 * server sends for their section.
 */
@Serializable
class PluginPermissions

@Serializable
class PollPermissions

@Serializable
class PrivateChatPermissions

@Serializable
class ChatChannelPermissions

@Serializable
class ChatMessagePermissions

enum class DyteMediaRoomType { HIVE, MEDIA_SOUP }
