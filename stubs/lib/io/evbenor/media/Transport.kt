// Stand-in for the mediasoup client library's transports, producers and consumers: the signalling
// is real (connect, produce and close events, the server's producer id), RTP is not.
package io.evbenor.media

import io.evbenor.media.utils.LocalRtcpParameters
import io.evbenor.media.utils.LocalRtpCodecParameters
import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.media.utils.RTCRtpMediaType
import io.evbenor.media.utils.RtpCapabilities
import io.evbenor.media.utils.RtpHeaderExtensionParameters
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.VideoStreamTrack
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Producer(val id: String, val track: MediaStreamTrack, val appData: Map<String, Any?>) {
    @Volatile
    var closed: Boolean = false
        private set

    fun close(reason: String? = null) {
        closed = true
    }
}

class Consumer(val id: String, val producerId: String, val kind: RTCRtpMediaType, val appData: Map<String, Any?>) {
    val track: MediaStreamTrack =
        if (kind == RTCRtpMediaType.RTCRtpMediaTypeAudio) AudioStreamTrack() else VideoStreamTrack()

    @Volatile
    var closed: Boolean = false
        private set

    fun close() {
        closed = true
        track.stop()
    }
}

/**
 * Emits on [observer]: "connect" with its own DTLS parameters on the first produce or consume,
 * "produce" for each producer (then waits for "returnProduce" on [externalObserver]), and "close".
 */
class Transport internal constructor(
    val id: String,
    private val sending: Boolean,
    private val capabilities: RtpCapabilities,
    remoteRole: DtlsRole,
) {
    private val events = MutableSharedFlow<EmitData>(extraBufferCapacity = 64)
    val observer: SharedFlow<EmitData> = events
    val externalObserver = MutableSharedFlow<EmitData>()

    /** This side's DTLS parameters: the role opposite the server's and a fresh fingerprint. */
    val dtlsParameters = DtlsParameters(
        if (remoteRole == DtlsRole.Client) DtlsRole.Server else DtlsRole.Client,
        listOf(DtlsFingerprint("sha-256", Random.nextBytes(32).joinToString(":") { "%02X".format(it) })),
    )
    private val cname = UUID.randomUUID().toString()
    private val mutex = Mutex()
    private var connected = false
    private var nextMid = 0
    private val producers = CopyOnWriteArrayList<Producer>()
    private val consumers = CopyOnWriteArrayList<Consumer>()

    @Volatile
    var closed: Boolean = false
        private set

    // The caller starts collecting the observer asynchronously, so wait for it before emitting.
    private suspend fun emitEvent(name: String, data: Map<String, Any?>?) {
        events.subscriptionCount.first { it > 0 }
        events.emit(EmitData(name, data))
    }

    private suspend fun connectOnce() {
        if (!connected) {
            connected = true
            emitEvent("connect", mapOf("dtlsParameters" to dtlsParameters))
        }
    }

    suspend fun produce(
        track: MediaStreamTrack,
        stream: MediaStream,
        encodings: List<CommonRtpEncodingParameters> = emptyList(),
        preferredCodec: LocalRtpCodecParameters? = null,
        appData: Map<String, Any?> = emptyMap(),
        source: String = "",
    ): Producer = mutex.withLock {
        check(sending && !closed) { "transport $id cannot produce" }
        val kind = RTCRtpMediaType.fromString(track.kind)
        val codec = preferredCodec?.takeIf { it.kind == kind }
            ?: capabilities.codecs.firstOrNull { it.kind == kind }
            ?: error("no ${track.kind} codec loaded")
        // The RTP parameters are assembled here from the loaded capabilities, the first codec of
        // the track's kind and a random SSRC per encoding, whereas mediasoup takes them from the
        // peer connection's negotiated session description.
        val rtpParameters = LocalRtpParameters(
            (nextMid++).toString(),
            listOf(codec),
            capabilities.headerExtensions.filter { it.kind == kind }
                .map { RtpHeaderExtensionParameters(it.uri, it.preferredId, it.preferredEncrypt) },
            encodings.ifEmpty { listOf(CommonRtpEncodingParameters()) }.map { e ->
                CommonRtpEncodingParameters().apply {
                    ssrc = e.ssrc ?: Random.nextLong(1, Int.MAX_VALUE.toLong())
                    active = e.active
                    scaleResolutionDownBy = e.scaleResolutionDownBy
                }
            },
            LocalRtcpParameters(true, cname, true),
        )
        connectOnce()
        coroutineScope {
            // Subscribe before emitting "produce", so the server's answer cannot be missed.
            val reply = async(start = CoroutineStart.UNDISPATCHED) {
                externalObserver.first { it.name == "returnProduce" }
            }
            emitEvent("produce", mapOf("kind" to track.kind, "rtpParameters" to rtpParameters, "appData" to appData))
            val producerId = reply.await().data?.get("producerId") as? String
                ?: error("server gave no producer id for ${track.kind}")
            Producer(producerId, track, appData).also { producers += it }
        }
    }

    suspend fun consume(
        id: String,
        producerId: String,
        peerId: String,
        kind: RTCRtpMediaType,
        rtpParameters: LocalRtpParameters,
        appData: Map<String, Any?>,
    ): Consumer = mutex.withLock {
        // The rtpParameters argument is never read here, whereas mediasoup sets up the consumer's
        // receiving track from it.
        check(!sending && !closed) { "transport ${this.id} cannot consume" }
        connectOnce()
        Consumer(id, producerId, kind, appData).also { consumers += it }
    }

    fun close() {
        if (closed) return
        closed = true
        producers.forEach { it.close() }
        consumers.forEach { it.close() }
        events.tryEmit(EmitData("close", null))
    }
}
