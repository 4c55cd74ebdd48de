/*
 * Fetches participant info and room-node data from the meeting's REST API. Both calls build a GET
 * on apiBaseUrl with the meeting query and send it with a bearer token through one shared
 * HttpClient. Any non-2xx status fails with ApiClientException, and the body is decoded with the
 * shared Json, which skips unknown keys.
 */
package io.evbenor.core.network

import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.network.info.RoomNodeData
import kotlinx.coroutines.future.await
import kotlinx.serialization.json.Json
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

interface IApiClient {
    val apiBaseUrl: String

    suspend fun getParticipantInfo(): ParticipantInfo

    suspend fun getRoomNodeData(): RoomNodeData
}

/** A non-2xx answer of the REST API. */
class ApiClientException(val httpStatusCode: Int, message: String?) : Exception(message)

object BaseApiService {
    val json = Json { ignoreUnknownKeys = true }
}

/**
 * REST client of the meeting API. A base with a scheme (e.g. `http://127.0.0.1:8080`) is itself the
 * REST root; a bare domain `d` gives `https://api.d`.
 */
class ApiClient(
    baseDomain: String,
    private val authToken: String,
    peerId: String,
    roomName: String,
    meetingId: String,
    orgId: String,
    isV2AuthToken: Boolean,
) : IApiClient {
    val client: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    /**
     * trimEnd drops trailing slashes, so a base ending in "/" and a path starting with "/" join
     * with a single slash.
     */
    override val apiBaseUrl: String =
        if ("://" in baseDomain) baseDomain.trimEnd('/') else "https://api.$baseDomain"

    // A V2 token names its meeting; a V1 token does not, so the room name does.
    private val meetingQuery =
        if (isV2AuthToken) "meetingId=${enc(meetingId)}" else "roomName=${enc(roomName)}"

    override suspend fun getParticipantInfo(): ParticipantInfo =
        BaseApiService.json.decodeFromString(get("/participant?$meetingQuery"))

    override suspend fun getRoomNodeData(): RoomNodeData =
        BaseApiService.json.decodeFromString(get("/room-node?$meetingQuery"))

    /**
     * The client caps connection setup at 10 seconds and the request caps the whole exchange at
     * 15. await suspends without blocking a thread and rethrows a failed send, such as a timeout.
     */
    private suspend fun get(path: String): String {
        val request = HttpRequest.newBuilder(URI.create(apiBaseUrl + path))
            .header("Authorization", "Bearer $authToken")
            .timeout(Duration.ofSeconds(15))
            .GET()
            .build()
        val response = client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
        // A 404, for example, becomes ApiClientException(404, ...) with the body in its message,
        // so callers can branch on httpStatusCode.
        if (response.statusCode() !in 200..299) {
            throw ApiClientException(
                response.statusCode(),
                "GET $path answered ${response.statusCode()}: ${response.body()}",
            )
        }
        return response.body()
    }

    /**
     * Uses form encoding, so a space becomes "+" and "&" becomes "%26", which keeps a room name
     * from splitting the query.
     */
    private fun enc(value: String) = URLEncoder.encode(value, Charsets.UTF_8)
}
