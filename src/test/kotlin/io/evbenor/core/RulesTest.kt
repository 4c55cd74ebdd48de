/*
 * Unit checks of smaller pieces. They cover how ApiClient derives its API root from a base URL and
 * how MetaController reads V1 and V2 auth tokens. They also cover how FlagsmithService fetches
 * flags and answers when it cannot connect, how the JVM media utils reuse and replace a camera
 * track, and how JsonUtils.getPrimitiveValue maps JSON primitives to Kotlin values.
 */
package io.evbenor.core

import io.evbenor.core.TestSupport.server
import io.evbenor.core.controllers.Controller
import io.evbenor.core.controllers.MeetingConfig
import io.evbenor.core.controllers.MeetingInfo
import io.evbenor.core.controllers.MetaController
import io.evbenor.core.featureflag.FlagsmithService
import io.evbenor.core.network.ApiClient
import io.evbenor.core.platform.JvmPlatformUtilsProvider
import io.evbenor.core.utils.JsonUtils
import io.evbenor.core.utils.PeerIdGenerator
import io.evbenor.webrtc.MediaStreamTrackState
import io.evbenor.webrtc.readyState
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import java.net.ServerSocket
import java.net.http.HttpClient
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotSame
import kotlin.test.assertSame
import kotlin.test.assertTrue

class RulesTest {
    @Test
    fun `the API root follows the base URL`() {
        // Only the base URL varies; apiBaseUrl is checked for each one.
        fun root(base: String) = ApiClient(base, "token", "peer", "room", "meeting", "org", true).apiBaseUrl
        // A bare host gains an https scheme and an api prefix, while a full URL keeps its scheme,
        // host and port and loses only its trailing slash.
        assertEquals("https://api.example.com", root("example.com"))
        assertEquals("http://127.0.0.1:8080", root("http://127.0.0.1:8080/"))
    }

    @Test
    fun `the auth token names the participant, the organisation and, in V2, the meeting`() {
        val meeting = server.addMeeting("Tokens")
        val participant = server.addParticipant(meeting, "Ada")
        // Builds a MetaController on a fresh Controller and runs init, which parses the token.
        // roomName is set on the MeetingInfo before init, as a V1 caller would set it.
        fun meta(token: String, roomName: String? = null) =
            MetaController(
                MeetingInfo(token, MeetingConfig(true, true), server.baseUrl).apply { this.roomName = roomName },
                Controller(JvmPlatformUtilsProvider()),
                PeerIdGenerator(),
                MainScope(),
            ).apply { init() }

        val v2 = meta(server.issueToken(participant))
        assertTrue(v2.isV2AuthToken())
        // No room name is given for the V2 token, so both the meeting id and the room name must
        // come from the token itself.
        assertEquals(meeting.id to meeting.roomName, v2.meetingId to v2.roomName)
        val v1 = meta(server.issueToken(participant, v2 = false), roomName = "given room")
        assertFalse(v1.isV2AuthToken())
        assertEquals("given room", v1.roomName)
        // The middle segment holds a participant id but no organisation; with placeholder first
        // and last segments, init throws IllegalArgumentException.
        val noOrg = Base64.getUrlEncoder().encodeToString("""{"participantId":"p"}""".toByteArray())
        assertFailsWith<IllegalArgumentException> { meta("h.$noOrg.s", roomName = "room") }
    }

    @Test
    fun `feature flags come from the flag service, and none when it cannot be reached`() = runBlocking {
        server.flags["poll_socket_server"] = "socket-service"
        // The flag service root is taken from the flagsmith.url system property, and the old value
        // is put back in finally.
        val root = System.getProperty("flagsmith.url")
        try {
            val flags = FlagsmithService("key", HttpClient.newHttpClient())
            flags.initializeWithUserContext("PEER_rules", mapOf("isMobile" to true, "roomName" to "r"))
            assertEquals("socket-service", flags.getConfigValue("poll_socket_server"))
            // The user context reaches the server with every value as a string, so the Boolean
            // true arrives as the text true.
            assertEquals(mapOf("isMobile" to "true", "roomName" to "r"), server.identities["PEER_rules"])

            System.setProperty("flagsmith.url", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
            val unreachable = FlagsmithService("key", HttpClient.newHttpClient())
            unreachable.initializeWithUserContext("PEER_rules", emptyMap())
            // When the service cannot be reached, a flag reads as the empty string and no
            // exception is thrown.
            assertEquals("", unreachable.getConfigValue("poll_socket_server"))
        } finally {
            server.flags.remove("poll_socket_server")
            System.setProperty("flagsmith.url", root)
        }
    }

    @Test
    fun `the media utils reuse a live camera track and make a new one once it has ended`() {
        val media = JvmPlatformUtilsProvider().mediaUtils
        val track = media.createVideoTrack()!!
        // While the track is live, createVideoTrack returns the same instance.
        assertSame(track, media.createVideoTrack())

        // dispose ends the track; getVideoTrack then builds a new live track instead of returning
        // the ended one.
        media.dispose()

        assertTrue(track.readyState is MediaStreamTrackState.Ended)
        val fresh = media.getVideoTrack()!!
        assertNotSame(track, fresh)
        assertTrue(fresh.readyState is MediaStreamTrackState.Live)
    }

    @Test
    fun `JSON primitives become Kotlin values`() {
        val values = listOf(
            JsonPrimitive("a"),
            JsonPrimitive("true"),
            JsonPrimitive(true),
            JsonPrimitive(2),
            JsonPrimitive(1.5),
            JsonNull,
        )
        // A quoted true stays a string, a JSON boolean becomes Boolean, an integer comes back as
        // Long, a decimal as Double, and JsonNull as null.
        assertEquals(listOf("a", "true", true, 2L, 1.5, null), values.map(JsonUtils::getPrimitiveValue))
    }
}
