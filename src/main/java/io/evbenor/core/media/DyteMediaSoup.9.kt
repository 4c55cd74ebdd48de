package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.media.ProducerFacade
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerAppData
import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerRtpParameters
import io.evbenor.core.socket.events.payloadmodel.inbound.Encodings
import io.evbenor.core.socket.events.payloadmodel.inbound.Rtcp
import io.evbenor.core.socket.events.payloadmodel.outbound.Codec
import io.evbenor.core.socket.events.payloadmodel.outbound.CodecParameters
import io.evbenor.core.socket.events.payloadmodel.outbound.CodecRtcpFeedback
import io.evbenor.core.socket.events.payloadmodel.outbound.DtlsParameters
import io.evbenor.core.socket.events.payloadmodel.outbound.Fingerprint
import io.evbenor.core.socket.events.payloadmodel.outbound.HeaderExtension
import io.evbenor.media.DtlsRole
import io.evbenor.media.EmitData
import io.evbenor.media.Producer
import io.evbenor.media.Transport
import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.media.utils.RTCRtpMediaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.json.Json

class DyteMediaSoup(
    private val callStatsClient: CallStats,
    private val data: DyteRoomParticipants,
    private val serialScope: CoroutineScope
) : IDyteMediaSoupUtils {

    /**
     * Must be initialised before the first "connect" or "produce" event, or access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var controllerContainer: IControllerContainer
    private var sendTransport: Transport? = null
    private var micProducer: Producer? = null
    private var cameraProducer: Producer? = null

    // Reacts to the send transport's events: connects it, produces media and reports state changes.
    private fun handleProduceTransport() {
        // Fails with a NullPointerException unless sendTransport is set before this runs. Events
        // are collected in serialScope, so they are handled one at a time, in the order emitted.
        sendTransport!!.observer.onEach {
            when (it.name) {
                "connect" -> {
                    DyteLogger.debug("Mediasoup::sendTransport::ice_state_connected")
                    // A "connect" event must carry data with a DtlsParameters value under
                    // "dtlsParameters"; a missing map throws NullPointerException and any other
                    // type throws ClassCastException.
                    val mediasoupDtlsParameters = it.data!!["dtlsParameters"] as io.evbenor.media.DtlsParameters
                    val listenerFingerpints = mutableListOf<Fingerprint>()
                    mediasoupDtlsParameters.fingerprints.forEach { fingerprint ->
                        listenerFingerpints.add(Fingerprint(fingerprint.algorithm, fingerprint.value))
                    }
                    val localDtlsParameters =
                        DtlsParameters(
                            listenerFingerpints,
                            DtlsRole.value(mediasoupDtlsParameters.role)
                        )

                    // The server gets the transport id plus the DTLS fingerprints and role as a
                    // JSON string, not as an object.
                    controllerContainer.getMediaSoupController().onSendTransportConnected(
                        sendTransport!!.id, Json.encodeToString(
                            DtlsParameters.serializer(),
                            localDtlsParameters
                        )
                    )
                }

                "connectionstatechanged" -> {
                    // A missing state is logged as the string "null".
                    DyteLogger.info(
                        "Mediasoup::sendTransport::status_changed",
                        mapOf(
                            "status" to it.data?.get("state").toString()
                        )
                    )
                }
                "produce" -> {
                    DyteLogger.debug("Mediasoup::sendTransport::onProduce")
                    val mediasoupRtpParameters =
                        it.data?.get("rtpParameters") as LocalRtpParameters
                    val localCodecs = mutableListOf<Codec>()
                    val localHeaderExtensions = mutableListOf<HeaderExtension>()
                    val localEncodings = mutableListOf<Encodings>()
                    var localkind: String? = null

                    val localRtcp = Rtcp(
                        mediasoupRtpParameters.rtcp?.cname,
                        mediasoupRtpParameters.rtcp?.reducedSize,
                        mediasoupRtpParameters.rtcp?.mux
                    )

                    mediasoupRtpParameters.codecs.forEach { parameters ->
                        val localRtcpFeedback = mutableListOf<CodecRtcpFeedback>()
                        parameters.rtcpFeedback.forEach { feedback ->
                            localRtcpFeedback.add(
                                CodecRtcpFeedback(
                                    feedback.type, feedback.parameter
                                )
                            )
                        }
                        // Overwritten on every codec, so it holds the kind of the codec currently
                        // being mapped.
                        localkind = RTCRtpMediaType.value(parameters.kind)

                        // Audio codecs always report 2 channels whatever numChannels says, e.g. an
                        // audio codec with numChannels 1 is sent as 2; other kinds keep their own
                        // value.
                        localCodecs.add(
                            Codec(
                                RTCRtpMediaType.value(parameters.kind),
                                parameters.mimeType,
                                parameters.payloadType,
                                parameters.clockRate,
                                if (localkind.equals("audio")) 2 else parameters.numChannels,

                                localRtcpFeedback,
                                CodecParameters(
                                    parameters.parameters["x-google-start-bitrate"] as Int?,
                                    parameters.parameters["apt"] as Int?,
                                    parameters.parameters["profileId"] as Int?,
                                    parameters.parameters["packetization-mode"] as Int?,
                                    parameters.parameters["level-asymmetry-allowed"] as Int?,
                                    parameters.parameters["profile-level-id"] as String?
                                ),
                                parameters.preferredPayloadType
                            )
                        )
                    }

                    // Only uri, id and encrypted are copied; the other header extension fields are
                    // sent as null.
                    mediasoupRtpParameters.headerExtension.forEach { parameters ->
                        localHeaderExtensions.add(
                            HeaderExtension(
                                null,
                                parameters.uri,
                                null,
                                parameters.id,
                                null,
                                parameters.encrypted,
                                null
                            )
                        )
                    }

                    // Null encodings leave the list empty; each ssrc is narrowed with toInt().
                    mediasoupRtpParameters.encodings?.forEach { params ->
                        localEncodings.add(Encodings(params.ssrc?.toInt()))
                    }

                    val produceRtpParameters =
                        ConsumerRtpParameters(
                            localCodecs,
                            localHeaderExtensions,
                            localEncodings,
                            localRtcp,
                            mediasoupRtpParameters.mid
                        )
                    val produceRtpParamsString = Json.encodeToString(
                        ConsumerRtpParameters.serializer(),
                        produceRtpParameters
                    )

                    // Missing appData falls back to an empty map, and a missing peerId becomes the
                    // string "null".
                    val appData = (it.data?.get("appData") ?: emptyMap<Any, Any>()) as Map<*, *>
                    val consumerAppData = ConsumerAppData(
                        peerId = appData["peerId"].toString()
                    )
                    var isSceenshare = false
                    // Presence of the key alone marks this as screen share, even if its value is
                    // false; a non-Boolean value throws ClassCastException.
                    if (appData.containsKey("screenShare")) {
                        consumerAppData.screenShare = appData["screenShare"] as Boolean
                        isSceenshare = true
                    }
                    val appDataString =
                        Json.encodeToString(ConsumerAppData.serializer(), consumerAppData)
                    DyteLogger.debug("Mediasoup::produce $appData")
                    // A missing "kind" is sent as the string "null".
                    val producerId = controllerContainer.getMediaSoupController().onProduce(
                        transportId = sendTransport!!.id,
                        kind = it.data?.get("kind").toString().lowercase(),
                        rtpParameters = produceRtpParamsString,
                        appData = appDataString,
                        isScreenShare = isSceenshare,
                    )
                    // The producer id from the server goes back to the transport as a
                    // "returnProduce" event on externalObserver.
                    sendTransport!!.externalObserver.emit(
                        EmitData(
                            "returnProduce",
                            mapOf("producerId" to producerId)
                        )
                    )
                }
                "producerClose" -> {

                }
                "close" -> {
                    DyteLogger.info("Mediasoup::sendTransport::onClose")
                    // Each producer that exists is wrapped with the flag false and registered with
                    // call stats; a null producer is skipped.
                    micProducer?.let { ProducerFacade(false, it) }?.let { it1 ->
                        callStatsClient.registerProducerListenerOnTransportClose(
                            it1
                        )
                    }
                    cameraProducer?.let { ProducerFacade(false, it) }?.let { it1 ->
                        callStatsClient.registerProducerListenerOnTransportClose(
                            it1
                        )
                    }
                }
                "newproducer" -> {

                }
            }
        }.launchIn(serialScope)
    }

}
