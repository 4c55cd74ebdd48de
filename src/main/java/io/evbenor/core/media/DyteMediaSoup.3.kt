package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.media.ConsumerFacade
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.media.Consumer
import io.evbenor.media.Transport
import io.evbenor.media.utils.LocalRtcpParameters
import io.evbenor.media.utils.LocalRtpCodecParameters
import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.media.utils.RTCRtpMediaType
import io.evbenor.media.utils.RtcpFeedback
import io.evbenor.media.utils.RtpHeaderExtensionParameters
import io.evbenor.webrtc.CommonRtpEncodingParameters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

class DyteMediaSoup(
    private val callStatsClient: CallStats,
    private val data: DyteRoomParticipants
) : IDyteMediaSoupUtils {
    private var receiveTransport: Transport? = null
    private val consumersToParticipants: HashMap<String, DyteJoinedMeetingParticipant> =
        HashMap<String, DyteJoinedMeetingParticipant>()
    private val consumers: ArrayList<Consumer> = ArrayList()
    private val consumerMutex = Mutex()
    /**
     * Single-threaded dispatch runs consumer requests in arrival order. The mutex also keeps the
     * consumer list and the participant map changing together.
     */
    private val serialScope = CoroutineScope(Dispatchers.Default.limitedParallelism(1))

    override fun handleNewConsumer(webSocketConsumerModel: WebSocketConsumerModel, onDone: () -> Unit) {
        // Returns before the consumer exists. On failure the error is only logged and onDone is
        // never called, so callers must not rely on it firing.
        serialScope.launch {
            consumerMutex.withLock {
                try {
                    handleNewConsumerInternal(webSocketConsumerModel, onDone)
                } catch (error: Exception) {
                    DyteLogger.error("DyteMediaSoup::handleNewConsumer",  error)
                }
            }
        }
    }

    /**
     * Creates the consumer on the receive transport, maps it to its participant
     * and registers it with call stats before invoking [onDone].
     */
    @Throws(Exception::class)
    suspend fun handleNewConsumerInternal(webSocketConsumerModel: WebSocketConsumerModel, onDone: () -> Unit) {
        val consumerId = webSocketConsumerModel.id
        val producerId = webSocketConsumerModel.producerId
        val kind = webSocketConsumerModel.kind
        val rtpParams = webSocketConsumerModel.rtpParameters

        // The participant must already be in the joined list. Otherwise error() throws and the
        // consumer is dropped.
        val participant =
            data.joined.find{
                it.id == webSocketConsumerModel.peerId
            } ?: error("Cannot find participant with peerId ${webSocketConsumerModel.peerId}")

        val encodings = arrayListOf<CommonRtpEncodingParameters>()

        rtpParams.encodings?.forEach{
            val a = CommonRtpEncodingParameters()

            // Every encoding needs an ssrc. A null value throws and aborts the whole consumer.
            a.ssrc = it.ssrc!!.toLong()

            encodings.add(a)
        }

        DyteLogger.debug(
            "Mediasoup::consumer::initializing",
            mapOf(
                "consumer.kind" to kind,
                "consumer.producerId" to producerId,
            )
        )

        val localRtpcParams =  LocalRtpParameters(
            rtpParams.mid!!,
            rtpParams.codecs!!.map {
                val codecParamsMap = mutableMapOf<String, JsonElement?>()
                val mime = it.mimeType!!
                val codecParams = it.parameters!!

                codecParamsMap["apt"] = JsonPrimitive(codecParams.apt)
                codecParamsMap["profileId"] = JsonPrimitive(codecParams.profileId)
                codecParamsMap["profileLevelId"] =
                    JsonPrimitive(codecParams.profileLevelId)
                codecParamsMap["packetizationMode"] =
                    JsonPrimitive(codecParams.packetizationMode)
                codecParamsMap["levelAsymmetryAllowed"] =
                    JsonPrimitive(codecParams.levelAsymmetryAllowed)
                LocalRtpCodecParameters(
                    kind = if (mime.contains("video")) RTCRtpMediaType.RTCRtpMediaTypeVideo else RTCRtpMediaType.RTCRtpMediaTypeAudio,
                    mimeType = mime,
                    payloadType =  it.preferredPayloadType,
                    clockRate = it.clockRate,
                    channels = it.channels,
                    parameters = codecParamsMap,
                    rtcpFeedback = it.rtcpFeedback!!.map { rtcpFeedback -> RtcpFeedback(rtcpFeedback.type, rtcpFeedback.parameter) }.toMutableList(),
                    rtxPayloadType = it.payloadType
                )
            }.toMutableList(),
            rtpParams.headerExtensions!!.map { header ->
                RtpHeaderExtensionParameters(
                    header.uri,
                    header.id,
                    header.encrypt,
                )
            }.toMutableList(),
            encodings,
            LocalRtcpParameters(
                rtpParams.rtcp!!.mux,
                rtpParams.rtcp.cname!!,
                rtpParams.rtcp.reducedSize!!,
            )
        )

        // Throws when there is no receive transport. Nothing has been added to the list or map
        // yet, so a failure here leaves no partial state.
        val consumer = receiveTransport!!.consume(consumerId, producerId, webSocketConsumerModel.peerId, RTCRtpMediaType.fromString(kind), localRtpcParams, mapOf(
            "peerId" to webSocketConsumerModel.appData!!.peerId,
            "screenShare" to webSocketConsumerModel.appData.screenShare
        ))

        // The list and the map are updated together so every tracked consumer id resolves to its
        // participant.
        consumers.add(consumer)
        consumersToParticipants[consumerId] = participant

        DyteLogger.debug("Mediasoup::consumer::initialized", mapOf(
            "consumer.kind" to kind,
            "consumer.id" to consumer.id,
            "consumer.peerId" to participant.id
        ))

        // onDone runs only after call stats registration, so callers see a consumer whose stats
        // are already tracked.
        callStatsClient.registerConsumer(ConsumerFacade(isSelfMedia = false, consumer = consumer))
        onDone()
    }

}
