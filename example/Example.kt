// The README's example: two participants meet through the backend stand-in.
import io.evbenor.core.DyteError
import io.evbenor.core.controllers.Controller
import io.evbenor.core.listeners.DyteConnectionEventListener
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.core.platform.JvmPlatformUtilsProvider
import io.evbenor.stubserver.StubServer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.system.exitProcess

/**
 * runBlocking holds the main thread until the body ends, and the exitProcess calls end the JVM
 * whatever threads remain.
 */
fun main(): Unit = runBlocking {
    val server = StubServer().start()
    // This is set before any Controller is built, so anything that reads the property when it is
    // created already sees the stub server's flag root.
    System.setProperty("flagsmith.url", server.flagRoot)
    val meeting = server.addMeeting("Example meeting")
    // Each name gets its own token and controller, and its init and join both finish before the
    // next name starts; the two results are destructured into a and b.
    val (a, b) = listOf("Ada", "Bob").map { name ->
        val token = server.issueToken(server.addParticipant(meeting, name))
        val controller = Controller(JvmPlatformUtilsProvider()).apply { addPrintingListeners(name) }
        // step suspends until init calls back; a failure or a 20-second wait ends the program.
        step("$name init") { ok, fail ->
            controller.init(DyteMeetingInfoV2(token, true, true, server.baseUrl), { ok() }, fail)
        }
        step("$name join") { ok, fail -> controller.joinRoom({ ok() }, fail) }
        controller
    }

    println("Ada video off: ${a.selfController.disableVideo()}")
    println("Ada video on: ${a.selfController.enableVideo()}")
    // Bob's joined list is read again on every call, so waitFor sees fresh state; single throws if
    // Ada's peer id is missing from the list or appears twice.
    val adaAtBob = { b.participants.joined.single { it.id == a.metaController.peerId } }
    // Ada's track reaches Bob asynchronously, so the print must wait for it.
    waitFor { adaAtBob().videoTrack != null }
    println("Bob sees Ada's video track: ${adaAtBob().videoTrack?.id}")

    a.selfController.enableScreenshare()
    waitFor { adaAtBob().screenShareTrack != null }
    println("Bob sees Ada's screen share: ${adaAtBob().screenShareTrack?.id}")
    a.selfController.disableScreenshare()
    waitFor { adaAtBob().screenShareTrack == null }
    println("Ada's screen share ended at Bob")

    a.leaveRoom()
    // Ada was Bob's only other participant, so an empty list means her leave has arrived.
    waitFor { b.participants.joined.isEmpty() }
    println("Ada left; Bob's room has ${b.participants.joined.size} other participants")
    // Each controller is released in turn, and each release must succeed before the next starts.
    for ((name, controller) in listOf("Ada" to a, "Bob" to b)) {
        step("$name release") { ok, fail -> controller.release(ok, fail) }
    }
    server.stop()
    exitProcess(0)
}

/**
 * Each line is prefixed with the participant's name so that the interleaved output of the two
 * controllers can be told apart.
 */
private fun Controller.addPrintingListeners(name: String) {
    eventController.addListener(
        object : DyteMeetingRoomEventsListener {
            override fun onMeetingInitCompleted() = println("[$name] meeting init completed")
            override fun onMeetingRoomJoinCompleted() = println("[$name] meeting room joined")
            override fun onMeetingRoomLeaveCompleted() = println("[$name] meeting room left")
        }
    )
    selfEventListeners.addListener(
        object : DyteSelfEventsListener {
            override fun onVideoUpdate(videoEnabled: Boolean) = println("[$name] self video enabled: $videoEnabled")
            override fun onScreenShareStarted() = println("[$name] self screen share started")
            override fun onScreenShareStopped() = println("[$name] self screen share stopped")
        }
    )
    socketController.addListener(
        object : DyteConnectionEventListener {
            override fun onConnectedToMeetingRoom() = println("[$name] connected to the meeting room")
        }
    )
}

/**
 * step turns a callback API into a suspension: the first call to ok or fail completes the
 * deferred, and later calls are ignored; a wait over 20 s throws TimeoutCancellationException, and
 * an error exits with status 1.
 */
private suspend fun step(what: String, run: suspend (() -> Unit, (DyteError) -> Unit) -> Unit) {
    val done = CompletableDeferred<DyteError?>()
    run({ done.complete(null) }, { done.complete(it) })
    val error = withTimeout(20_000) { done.await() }
    println("$what: ${error ?: "ok"}")
    if (error != null) exitProcess(1)
}

/**
 * The condition is polled every 20 ms; after 10 s withTimeout throws TimeoutCancellationException
 * out of main.
 */
private suspend fun waitFor(condition: () -> Boolean) = withTimeout(10_000) {
    while (!condition()) delay(20)
}
