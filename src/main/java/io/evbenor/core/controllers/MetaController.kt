/*
 * Holds the meeting's identity and state. init must run before roomName or orgId is read, since
 * both are lateinit and otherwise throw UninitializedPropertyAccessException. setParticipantInfo
 * must run before meetingType or displayName is read. The peer id is generated at construction and
 * is replaced only by refreshPeerId. The other setters store values supplied by other controllers.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteMeetingState
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.spotlight.ISpotlightController
import io.evbenor.core.utils.PeerIdGenerator
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.Base64

interface IMetaController {
    val peerId: String
    val roomName: String
    val meetingType: DyteMeetingType
    val meetingConfig: MeetingConfig
}

/**
 * The meeting's identity and state. [init] reads the auth token, a JWT whose payload names the
 * participant, the organisation and, for a V2 token, the meeting and its room.
 */
class MetaController(
    private val meetingInfo: MeetingInfo,
    controller: Controller,
    private val peerIdGenerator: PeerIdGenerator,
    scope: CoroutineScope,
) : IMetaController {
    val authToken: String = meetingInfo.authToken
    /**
     * A new id comes from the generator once at construction; later changes come only through
     * refreshPeerId.
     */
    override var peerId: String = peerIdGenerator.generate()
        private set
    override lateinit var roomName: String
        private set
    var meetingId: String = ""
        private set
    lateinit var orgId: String
        private set
    override val meetingConfig: MeetingConfig = meetingInfo.config
    var meetingState: DyteMeetingState = DyteMeetingState.NotInitialised
        internal set
    var meetingTitle: String = ""
        private set
    var isHive: Boolean = false
        private set
    var designToken: JsonObject? = null
        private set
    var spotlightController: ISpotlightController? = null
        private set
    var roomUuid: String = ""
    private lateinit var participantInfo: ParticipantInfo
    private var v2Token = false

    /**
     * The type is recomputed on each read; a viewType that names no DyteMeetingType constant makes
     * valueOf throw IllegalArgumentException.
     */
    override val meetingType: DyteMeetingType
        get() = DyteMeetingType.valueOf(participantInfo.presetInfo.config.viewType)

    val displayName: String
        get() = participantInfo.name

    /** Throws when the token is not a JWT with the fields above. */
    fun init() {
        // A token "h.p.s" splits into three parts; one with two parts fails the require with
        // IllegalArgumentException.
        val parts = authToken.split(".")
        require(parts.size == 3) { "auth token is not a JWT" }
        // The payload segment is base64url-decoded, where padding is optional, and turned into a
        // string with the platform charset.
        val payload = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject
        // A JSON null yields null, while an object or array field makes jsonPrimitive throw
        // IllegalArgumentException.
        fun field(name: String) = payload[name]?.jsonPrimitive?.contentOrNull
        // The participant id is only checked for presence and is not stored.
        requireNotNull(field("participantId")) { "auth token names no participant" }
        // orgId is assigned before roomName, so a token that fails on the room name still leaves
        // orgId set.
        orgId = requireNotNull(field("orgId")) { "auth token names no organisation" }
        val tokenMeetingId = field("meetingId")
        // A meetingId of "m1" marks a V2 token with meetingId "m1"; without one, v2Token is false
        // and meetingId stays "".
        v2Token = tokenMeetingId != null
        meetingId = tokenMeetingId ?: ""
        // The room name from MeetingInfo wins over the token's, and a missing name in both throws.
        roomName = requireNotNull(meetingInfo.roomName ?: field("roomName")) { "no room name" }
    }

    fun isV2AuthToken(): Boolean = v2Token

    fun setDesignToken(designToken: JsonObject?) {
        this.designToken = designToken
    }

    fun setParticipantInfo(participantInfo: ParticipantInfo) {
        this.participantInfo = participantInfo
    }

    fun setIsHive(isHive: Boolean) {
        this.isHive = isHive
    }

    fun setMeetingTitle(meetingTitle: String) {
        this.meetingTitle = meetingTitle
    }

    fun setSpotlightController(spotlightController: ISpotlightController) {
        this.spotlightController = spotlightController
    }

    /** A reconnect joins under a new peer id. */
    fun refreshPeerId(): String {
        // Holders of the old id must learn the new one;
        // ParticipantController.handleSelfPeerIdChange takes that old and new pair.
        peerId = peerIdGenerator.generate()
        return peerId
    }
}
