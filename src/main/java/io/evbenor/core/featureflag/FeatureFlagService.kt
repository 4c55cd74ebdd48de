/*
 * Loads feature flags for one user from the flag API and serves them as strings.
 * initializeWithUserContext posts the identifier with its attributes as traits. It then replaces
 * the whole flag map with the answer, or with an empty map on any failure. getConfigValue only
 * reads that map, so before initialization, or after a failed one, it answers "" for every key.
 */
package io.evbenor.core.featureflag

import io.evbenor.core.network.BaseApiService
import io.evbenor.core.observability.DyteLogger
import kotlinx.coroutines.future.await
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

interface FeatureFlagService {
    suspend fun initializeWithUserContext(identifier: String, attributes: Map<String, Any>)

    /** The flag's value, or "" when the flag is absent. */
    fun getConfigValue(key: String): String
}

/**
 * Feature flags from the flag API's identities endpoint. Its root is the system property
 * `flagsmith.url` when set. Any failure leaves no flags.
 */
class FlagsmithService(private val key: String, private val httpClient: HttpClient) : FeatureFlagService {
    /**
     * Volatile because initialization writes the map from a coroutine while getConfigValue reads
     * it without a lock; the map is swapped whole and never changed in place.
     */
    @Volatile
    private var flags: Map<String, String> = emptyMap()

    override suspend fun initializeWithUserContext(identifier: String, attributes: Map<String, Any>) {
        // The property is read on each call, so setting it redirects later initializations without
        // a new instance.
        val root = System.getProperty("flagsmith.url") ?: DEFAULT_ROOT
        val body = buildJsonObject {
            put("identifier", identifier)
            putJsonArray("traits") {
                attributes.forEach { (name, value) ->
                    add(buildJsonObject {
                        put("trait_key", name)
                        // Booleans and numbers stay JSON primitives of their own type, and
                        // anything else goes as toString text. For example, plan="pro" and
                        // beta=true become {"trait_key":"plan","trait_value":"pro"} and
                        // {"trait_key":"beta","trait_value":true}.
                        put("trait_value", when (value) {
                            is Boolean -> JsonPrimitive(value)
                            is Number -> JsonPrimitive(value)
                            else -> JsonPrimitive(value.toString())
                        })
                    })
                }
            }
        }
        // The assignment takes the value of the try, so a failure replaces flags loaded earlier
        // with an empty map instead of keeping them.
        flags = try {
            // trimEnd removes trailing slashes, so a root given with or without one yields a
            // single slash before identities/.
            val request = HttpRequest.newBuilder(URI.create("${root.trimEnd('/')}/identities/"))
                .header("X-Environment-Key", key)
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(10))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build()
            // await suspends on the future instead of blocking a thread, and the request gives up
            // after ten seconds.
            val response = httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
            // A non-2xx status throws IllegalStateException, which the catch below handles like a
            // network or parse error.
            check(response.statusCode() in 200..299) { "flag API answered ${response.statusCode()}" }
            BaseApiService.json.parseToJsonElement(response.body()).jsonObject.getValue("flags").jsonArray
                .associate {
                    val flag = it.jsonObject
                    flag.getValue("feature").jsonObject.getValue("name").jsonPrimitive.content to
                        (flag["feature_state_value"]?.jsonPrimitive?.contentOrNull ?: "")
                }
        } catch (e: Exception) {
            DyteLogger.warn("FlagsmithService::initializeWithUserContext::failed, no flags", e)
            emptyMap()
        }
    }

    /**
     * The same "" stands for an absent flag and for one without a value, so callers cannot tell
     * the two apart.
     */
    override fun getConfigValue(key: String): String = flags[key] ?: ""

    private companion object {
        const val DEFAULT_ROOT = "https://edge.api.flagsmith.com/api/v1"
    }
}
