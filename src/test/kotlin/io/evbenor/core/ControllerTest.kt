/*
 * Checks that Controller.init, given an auth token it cannot parse, sends Meeting_Init_Failed to
 * its failure callback and also sends onMeetingInitFailed, with the message Invalid auth token, to
 * room-event listeners.
 */
package io.evbenor.core

import io.evbenor.core.controllers.Controller
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.core.platform.JvmPlatformUtilsProvider
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals

class ControllerTest {
    @Test
    fun `init with a malformed auth token fails with Meeting_Init_Failed`() = runBlocking {
        val controller = Controller(JvmPlatformUtilsProvider())
        // Each callback completes its own CompletableDeferred, and withTimeout caps both awaits at
        // five seconds, so a callback that never arrives fails the test instead of hanging it.
        val heard = CompletableDeferred<Exception>()
        controller.eventController.addListener(
            object : DyteMeetingRoomEventsListener {
                override fun onMeetingInitFailed(exception: Exception) {
                    heard.complete(exception)
                }
            }
        )
        val failed = CompletableDeferred<DyteError>()

        controller.init(DyteMeetingInfoV2("not-a-token", baseUrl = "http://127.0.0.1:1"), { }, { failed.complete(it) })

        withTimeout(5_000) {
            assertEquals(MeetingErrorCodes.Meeting_Init_Failed.code, failed.await().code)
            assertEquals("Invalid auth token", heard.await().message)
        }
    }
}
