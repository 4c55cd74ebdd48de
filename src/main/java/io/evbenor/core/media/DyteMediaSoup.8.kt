package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.media.ConsumerFacade
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDyteMediaUtils
import io.evbenor.core.socket.events.payloadmodel.outbound.DtlsParameters
import io.evbenor.core.socket.events.payloadmodel.outbound.Fingerprint
import io.evbenor.media.Consumer
import io.evbenor.media.DtlsRole
import io.evbenor.media.Producer
import io.evbenor.media.Transport
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class DyteMediaSoup(
    private val callStatsClient: CallStats,
    private val data: DyteRoomParticipants,
) : IDyteMediaSoupUtils {
    private lateinit var controllerContainer: IControllerContainer
    private lateinit var mediaUtils: IDyteMediaUtils

    private var sendTransport: Transport? = null
    private var receiveTransport: Transport? = null

    private var onCameraStreamKilled: Boolean = false

    private val consumers = arrayListOf<Consumer>()
    private var micProducer: Producer? = null
    private var cameraProducer: Producer? = null
    private var screenshareProducer: Producer? = null

    private var localVideoTrack: VideoStreamTrack? = null
    private var localAudioTrack: AudioStreamTrack? = null

    private val serialScope = CoroutineScope(SerialDispatcher.dispatcher)

    /**
     * Because of the null-safe calls and the reset to null, a second call does nothing.
     */
    override suspend fun cleanupTransport() {
        this.receiveTransport?.close()
        this.sendTransport?.close()
        this.receiveTransport = null
        this.sendTransport = null
    }

    override suspend fun leaveCall() {
        DyteLogger.info("Mediasoup::leaveCall")
        // If a step throws, the remaining steps are skipped. The error is only logged and not
        // rethrown.
        try {
            muteSelfAudio()
            muteSelfVideo()

            // Tracks are muted before the transports close and the media utils are disposed.
            this.cleanupTransport()
            mediaUtils.dispose()
            localAudioTrack = null
            localVideoTrack = null

            callStatsClient.stopPingStats()
            callStatsClient.sendDisconnectEvent()
        } catch (e: Exception) {
            DyteLogger.error("Mediasoup::leaveCall::error", e)
        }
    }

    /**
     * Either element is null before capture starts or after leaveCall.
     */
    override fun getSelfTrack(): Pair<Any?, VideoStreamTrack?> {
        return Pair(this.localAudioTrack, this.localVideoTrack)
    }

    /**
     * The request is ignored when there is no local video track or it is disabled.
     */
    override fun switchCamera(deviceId: String?) {
        if (this.localVideoTrack?.enabled == true) {
            this.mediaUtils.switchCamera(deviceId)
        }
    }

    override fun handleResumeConsumer(id: String) {
        TODO("Not yet implemented")
    }

    override fun handlePauseConsumer(id: String) {
        TODO("Not yet implemented")
    }

    /**
     * Only the first producer whose id matches is closed, and an unknown id is ignored. Clearing
     * the field makes a repeated close for the same id a no-op.
     */
    override suspend fun handleCloseProducer(id: String) {
        val REASON_SERVER_CLOSE = "server producer close"
        if (micProducer?.id == id) {
            micProducer?.close(REASON_SERVER_CLOSE)
            micProducer = null
        } else if (cameraProducer?.id == id) {
            cameraProducer?.close(REASON_SERVER_CLOSE)
            cameraProducer = null
        } else if (screenshareProducer?.id == id) {
            screenshareProducer?.close(REASON_SERVER_CLOSE)
            screenshareProducer = null
        }
    }

    override fun onCameraStreamKilled() {
        onCameraStreamKilled = true
    }

    private fun handleReceiveTransport() {
        // Throws if receiveTransport is still null, so it must be set before this is called.
        // Observer events are collected in serialScope.
        this.receiveTransport!!.observer.onEach {
            when (it.name) {
                "close" -> {
                    DyteLogger.info("Mediasoup::recvTransport::close")

                    // When the transport closes, each current consumer is passed to call stats
                    // wrapped in a ConsumerFacade.
                    consumers.forEach { consumer ->
                        callStatsClient.registerConsumerListenerOnTransportClose(
                            ConsumerFacade(false, consumer)
                        )
                    }
                }

                "connectionstatechanged" -> {
                    DyteLogger.info(
                        "Mediasoup::recvTransport::status_changed",
                        mapOf("state" to it.data?.get("state").toString())
                    )
                }

                "connect" -> {
                    DyteLogger.debug("Mediasoup::recvTransport::connect")
                    // The "connect" event must carry "dtlsParameters" as
                    // io.evbenor.media.DtlsParameters, otherwise this throws.
                    val mediasoupDtlsParameters =
                        it.data!!["dtlsParameters"] as io.evbenor.media.DtlsParameters

                    val listenerFingerpints = arrayListOf<Fingerprint>()

                    mediasoupDtlsParameters.fingerprints.forEach { fp ->
                        listenerFingerpints.add(
                            Fingerprint(
                                fp.algorithm,
                                fp.value
                            )
                        )
                    }
                    // Fingerprints are copied one-to-one, and the role is converted with
                    // DtlsRole.value.
                    val localDtlsParameters = DtlsParameters(
                        listenerFingerpints,
                        DtlsRole.value(mediasoupDtlsParameters.role)
                    )

                    // Hand the local DTLS parameters to the server side of the receive transport
                    controllerContainer.mediaSoupController.onReceiveTransportConnected(
                        this.receiveTransport!!.id,
                        Json.encodeToString(localDtlsParameters)
                    )
                }
            }
        }.launchIn(serialScope)
    }

}
