package io.evbenor.core

import io.evbenor.core.controllers.Controller
import io.evbenor.core.platform.JvmPlatformUtilsProvider
import io.evbenor.stubserver.StubServer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.fail

/** Shared by the tests: one backend stand-in per test JVM, and helpers to drive a Controller. */
object TestSupport {
    val server: StubServer by lazy {
        StubServer().start().also { System.setProperty("flagsmith.url", it.flagRoot) }
    }

    fun newController() = Controller(JvmPlatformUtilsProvider())

    /** Runs [start] with the init callbacks and waits for one: null on completion, else the error. */
    fun Controller.initAndWait(start: suspend Controller.(onOk: () -> Unit, onFail: (DyteError) -> Unit) -> Unit): DyteError? =
        runBlocking {
            val done = CompletableDeferred<DyteError?>()
            start({ done.complete(null) }, { done.complete(it) })
            withTimeout(20_000) { done.await() }
        }

    fun eventually(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }
}
