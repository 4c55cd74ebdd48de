/*
 * Gives the tests one StubServer per JVM and helpers that build Controllers against it, turn their
 * callback-style init and join into a blocking result, and poll for conditions. participant first
 * registers a participant on the server and issues its token. It then inits a Controller with that
 * token and the server's base URL, and it doesn't join; join is a separate call. initAndWait and
 * join both complete a CompletableDeferred from the success or failure callback and block the
 * calling thread on it for up to 20 seconds.
 */
package io.evbenor.core

import io.evbenor.core.controllers.Controller
import io.evbenor.core.platform.JvmPlatformUtilsProvider
import io.evbenor.stubserver.StubServer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import io.evbenor.core.models.DyteMeetingInfoV2
import kotlin.test.assertNull
import kotlin.test.fail

/** Shared by the tests: one backend stand-in per test JVM, and helpers to drive a Controller. */
object TestSupport {
    /**
     * Started on first access, and only then is the flagsmith.url system property set to its flag
     * root; every test in the JVM shares this one instance.
     */
    val server: StubServer by lazy {
        StubServer().start().also { System.setProperty("flagsmith.url", it.flagRoot) }
    }

    fun newController() = Controller(JvmPlatformUtilsProvider())

    /** Runs [start] with the init callbacks and waits for one: null on completion, else the error. */
    fun Controller.initAndWait(
        start: suspend Controller.(onOk: () -> Unit, onFail: (DyteError) -> Unit) -> Unit,
    ): DyteError? =
        runBlocking {
            val done = CompletableDeferred<DyteError?>()
            // Whichever callback fires first decides the result, because complete on an already
            // completed deferred changes nothing.
            start({ done.complete(null) }, { done.complete(it) })
            // If neither callback arrives within 20 seconds, withTimeout throws
            // TimeoutCancellationException instead of returning.
            withTimeout(20_000) { done.await() }
        }

    /** A participant of [meeting] whose controller has inited; [join] joins it too. */
    fun participant(
        meeting: StubServer.Meeting,
        name: String,
        provider: JvmPlatformUtilsProvider = JvmPlatformUtilsProvider(),
        audio: Boolean = true,
        video: Boolean = true,
        viewType: String = "GROUP_CALL",
        canPublish: Boolean = true,
    ): Controller {
        // The one canPublish flag sets both the audio and the video publish rights.
        val token = server.issueToken(
            server.addParticipant(meeting, name, viewType, canPublishAudio = canPublish, canPublishVideo = canPublish),
        )
        return Controller(provider).apply {
            // assertNull fails the test with the init error if one is reported, so a returned
            // controller has always inited.
            assertNull(initAndWait { ok, fail ->
                init(DyteMeetingInfoV2(token, audio, video, server.baseUrl), ok, fail)
            })
        }
    }

    /** Joins the room and waits for a callback: null when joined, else the error. */
    fun Controller.join(): DyteError? = runBlocking {
        val done = CompletableDeferred<DyteError?>()
        joinRoom({ done.complete(null) }, { done.complete(it) })
        withTimeout(20_000) { done.await() }
    }

    /**
     * Checks condition at least once, then every 20 ms; it fails only when a check is false after
     * the deadline has passed, so with timeoutMs 0 a false condition fails after about one sleep.
     */
    fun eventually(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }
}
