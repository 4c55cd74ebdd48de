/*
 * Connects the meeting's socket signalling to a media Device: router capabilities load the device,
 * server transport descriptions become local send and receive transports, and consumer events
 * become consumers whose tracks are handed to participants. init must run first, because it sets
 * controllerContainer and mediaUtils, which the other methods read. loadRouterRtpCapabilities must
 * run before either transport is created, since both transports come from mediaSoupDevice.
 * Creating the send transport wires its observer, which answers "connect" and "produce" through
 * mediaSoupController, and then produces camera and microphone media. Consumer creation and resume
 * run on the single-threaded serialScope under consumerMutex, screen share start and stop share
 * that scope and a one-permit semaphore, and both transport observers are collected on
 * serialScope.
 */
package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.media.ConsumerFacade
import io.evbenor.callstats.media.ProducerFacade
import io.evbenor.callstats.media.TransportFacade
import io.evbenor.callstats.models.AuthPayload
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDyteMediaUtils
import io.evbenor.core.socket.RoomNodeSocketService
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerAppData
import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerRtpParameters
import io.evbenor.core.socket.events.payloadmodel.inbound.Encodings
import io.evbenor.core.socket.events.payloadmodel.inbound.Rtcp
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.outbound.Codec
import io.evbenor.core.socket.events.payloadmodel.outbound.CodecParameters
import io.evbenor.core.socket.events.payloadmodel.outbound.CodecRtcpFeedback
import io.evbenor.core.socket.events.payloadmodel.outbound.DtlsParameters
import io.evbenor.core.socket.events.payloadmodel.outbound.Fingerprint
import io.evbenor.core.socket.events.payloadmodel.outbound.HeaderExtension
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.core.utils.DyteUtils
import io.evbenor.media.Consumer
import io.evbenor.media.Device
import io.evbenor.media.DtlsFingerprint
import io.evbenor.media.DtlsRole
import io.evbenor.media.EmitData
import io.evbenor.media.IceCandidateType
import io.evbenor.media.Producer
import io.evbenor.media.Protocol
import io.evbenor.media.TcpType
import io.evbenor.media.Transport
import io.evbenor.media.utils.LocalRtcpParameters
import io.evbenor.media.utils.LocalRtpCodecParameters
import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.media.utils.RTCRtpMediaType
import io.evbenor.media.utils.RtcpFeedback
import io.evbenor.media.utils.RtpCapabilities
import io.evbenor.media.utils.RtpHeaderDirection
import io.evbenor.media.utils.RtpHeaderExtension
import io.evbenor.media.utils.RtpHeaderExtensionParameters
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.MediaStreamTrackState
import io.evbenor.webrtc.MediaStreamTrackState.Ended
import io.evbenor.webrtc.VideoStreamTrack
import io.evbenor.webrtc.readyState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Holds the local user's audio and video tracks and their camera and screenshare producers, and
 * turns mute and unmute into producer and stats calls.
 *
 * Every consumer id in consumersToParticipants should also be in consumers; the close handler
 * removes a consumer from both.
 */
class DyteMediaSoup(
    private val callStatsClient: CallStats,
    private val data: DyteRoomParticipants,
    private val socketService: RoomNodeSocketService
) : IDyteMediaSoupUtils {

    /**
     * Set by init. Until then any read throws UninitializedPropertyAccessException, and that
     * includes the read in startCallStats, which is why init assigns this field before calling it.
     */
    private lateinit var controllerContainer: IControllerContainer
    /**
     * Taken from controllerContainer.platformUtilsProvider in init. It supplies every local
     * camera, microphone and screen share track and stream that this class produces.
     */
    private lateinit var mediaUtils: IDyteMediaUtils

    /**
     * Non-null only between createWebRtcTransportProd and cleanupTransport. createMicProducer,
     * createCameraProducer and startShareScreen log and return while it is null, but the observer
     * handlers dereference it with !!.
     */
    private var sendTransport: Transport? = null
    /**
     * Set by createWebRtcTransportRecv and cleared by cleanupTransport. handleNewConsumerInternal
     * calls consume on it with !!, so a consumer event that arrives before the receive transport
     * exists throws, and handleNewConsumer logs the error.
     */
    private var receiveTransport: Transport? = null

    /**
     * Set only by onCameraStreamKilled. Once it is true, each later unmuteSelfVideo fetches a new
     * camera track even when the current one is still live.
     */
    private var onCameraStreamKilled = false
    /**
     * Maps a consumer id to the joined participant that was found when the consumer was created.
     * resumeConsumerInternal needs it to know whose video or screen share track to set, and
     * handleCloseConsumer needs it to know whose screen share ended.
     */
    private val consumersToParticipants = hashMapOf<String, DyteJoinedMeetingParticipant>()
    /**
     * Looked up by a linear scan on id in resume and close. The list is cleared only by
     * cleanupConsumers, which closes each consumer first.
     */
    private val consumers = arrayListOf<Consumer>()

    /**
     * Non-null once createMicProducer succeeds. enableMicImpl and createMicProducer both refuse to
     * produce again while it is set, and only handleCloseProducer and cleanupProducers set it back
     * to null.
     */
    private var micProducer: Producer? = null
    /**
     * createCameraProducer replaces it only when it is null or closed. muteSelfVideo closes it
     * without clearing it, so a later unmute produces a new one in its place.
     */
    private var cameraProducer: Producer? = null
    /**
     * Set by startShareScreen. It is cleared only by handleCloseProducer and cleanupProducers, and
     * startShareScreen rejects a new share while this producer exists and is not closed.
     */
    private var screenshareProducer: Producer? = null

    /**
     * Assigned by loadRouterRtpCapabilities. Creating a transport or producing before that
     * assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var mediaSoupDevice: Device

    /**
     * The camera track that is produced and exposed as self._videoTrack. It is replaced whenever
     * it is missing or has Ended, and set to null by muteSelfVideo and leaveCall.
     */
    private var localVideoTrack: VideoStreamTrack? = null
    /**
     * The microphone track. Mute and unmute only flip its enabled flag, and it is set to null by
     * leaveCall and replaced by refreshTracks.
     */
    private var localAudioTrack: AudioStreamTrack? = null

    /**
     * Held by the create and resume paths, so that a resume waits for any consumer creation in
     * progress. A resume therefore never sees a consumer that is in consumers but missing from
     * consumersToParticipants.
     */
    private val consumerMutex = Mutex()

    /**
     * A single permit, so startShareScreen and stopShareScreen never run at the same time, even
     * when they are called from different coroutines.
     */
    private val semaphore = Semaphore(1)

    // Runs media operations one after another
    private val serialScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))



    /**
     * Must be called before any other member. It builds the initial local tracks from config,
     * permissions and publish rights, and subscribes to the server's resume events.
     */
    override fun init(controllerContainer: IControllerContainer) {
        this.mediaUtils = controllerContainer.platformUtilsProvider.mediaUtils
        mediaUtils.setPlatform(controllerContainer.platformUtilsProvider.platformUtils.osName)
        this.controllerContainer = controllerContainer

        // Authenticating call stats reads metaController.peerId, so this call must come after
        // controllerContainer is assigned on the line above.
        startCallStats()

        // All four conditions must hold. For example, an AUDIO_ROOM meeting gets no camera track
        // even when the camera permission is granted and video is enabled in the config.
        if (controllerContainer.metaController.meetingConfig.enableVideo &&
            controllerContainer.permissionController.isPermissionGranted(PermissionType.CAMERA) &&
            controllerContainer.selfController.canPublishVideo() &&
            controllerContainer.metaController.meetingType !== DyteMeetingType.AUDIO_ROOM
        ) {
            // Storing the track on self and marking video enabled is what later lets enableCamImpl
            // pass its _videoEnabled check.
            localVideoTrack = this.mediaUtils.getVideoTrack()
            controllerContainer.selfController.self._videoTrack = localVideoTrack
            controllerContainer.selfController.self._videoEnabled = true
        }

        // Unlike the video branch, there is no meeting-type check here. The microphone track is
        // created whenever audio is enabled, the permission is granted and the user may publish
        // audio.
        if (controllerContainer.metaController.meetingConfig.enableAudio
            && controllerContainer.permissionController.isPermissionGranted(PermissionType.MICROPHONE) &&
            controllerContainer.selfController.canPublishAudio()
        ) {
            // Only the local field gets the track. _audioEnabled = true is the value that
            // enableMicImpl later copies onto a track it has to create itself.
            localAudioTrack = this.mediaUtils.createAudioTrack()
            controllerContainer.selfController.self._audioEnabled = true
        }

        // Each WEB_SOCKET_RESUME_CONSUMER event goes to resumeConsumer. Calling init twice would
        // register this listener twice.
        socketService.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_RESUME_CONSUMER,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    // The cast throws ClassCastException if the payload is not a
                    // WebSocketConsumerResumedModel. The handler relies on the socket layer to
                    // pair this event type with that model.
                    val payload = event.payload as WebSocketConsumerResumedModel

                    // resumeConsumer only launches work on serialScope, so this handler returns
                    // before the participant's track is actually set.
                    resumeConsumer(payload.id)
                }
            }
        )
    }

    /**
     * Registers this peer with call stats and starts its ping reporting. It is called once, from
     * init.
     */
    private fun startCallStats() {
        callStatsClient.authenticate(
            AuthPayload(controllerContainer.metaController.peerId)
        )
        callStatsClient.startPingStats(7000)
    }

    /**
     * Configures mediaSoupDevice with the given caps
     */
    override suspend fun loadRouterRtpCapabilities(routerRtpCapabilities: RouterCapabilitiesModel) {
        // A new Device is built on every call, so calling this again discards the previously
        // loaded device along with anything it had loaded.
        mediaSoupDevice = Device(MediasoupLogger())
        DyteLogger.debug("Mediasoup::device_created")

        // Filled from the router codecs, one LocalRtpCodecParameters per codec. The list stays
        // empty when the router sends no codecs.
        val codecArray = arrayListOf<LocalRtpCodecParameters>()

        val headerExtArray = arrayListOf<RtpHeaderExtension>()
        val rtpCapabilities: RtpCapabilities

        val codecs = routerRtpCapabilities.codecs

        // A null codec list gives an empty codec array instead of an error. Inside the loop, kind,
        // mimeType and clockRate are required, and a null in any of them throws
        // NullPointerException.
        if (codecs != null) {
            for (codec in codecs) {
                val convertedRtcpFeedback = arrayListOf<RtcpFeedback>()
                val rtcpFeedback = codec.rtcpFeedback
                if (rtcpFeedback != null) {
                    // Each feedback entry needs both type and parameter. One null in either field
                    // aborts the whole load with NullPointerException.
                    for (fb in rtcpFeedback) {
                        convertedRtcpFeedback.add(
                            RtcpFeedback(
                                fb.type!!,
                                fb.parameter!!
                            )
                        )
                    }
                }
                // The codec's own parameters are not carried over. Every codec is loaded with an
                // empty parameters map, and its converted RTCP feedback goes in as the last
                // argument.
                codecArray.add(
                    LocalRtpCodecParameters(
                        RTCRtpMediaType.fromString(codec.kind!!),
                        codec.mimeType!!,
                        codec.preferredPayloadType,
                        codec.clockRate!!,
                        codec.channels,
                        parameters = mutableMapOf<String, Any?>(),
                        convertedRtcpFeedback
                    )
                )
            }
        }

        // Header extensions are converted the same way as codecs. kind and direction are required,
        // while uri, preferredId and preferredEncrypt are passed through unchanged.
        val headerExtensions = routerRtpCapabilities.headerExtensions
        if (headerExtensions != null) {
            for (headerExtension in headerExtensions) {
                headerExtArray.add(
                    RtpHeaderExtension(
                        RTCRtpMediaType.fromString(headerExtension.kind!!),
                        headerExtension.uri,
                        headerExtension.preferredId,
                        headerExtension.preferredEncrypt,
                        RtpHeaderDirection.fromString(headerExtension.direction!!)
                    )
                )
            }
        }

        // The capabilities object is built from both arrays before the orientation rewrite below
        // runs.
        rtpCapabilities = RtpCapabilities(codecArray, headerExtArray)

        // Each header extension whose uri is exactly urn:3gpp:video-orientation gets its uri
        // overwritten on the extension object itself. This happens before load, so no extension
        // reaches the device under that uri.
        headerExtArray.forEachIndexed { index, rtpHeaderExtension ->
            if (rtpHeaderExtension.uri == "urn:3gpp:video-orientation") {
                headerExtArray[index].uri = "do not respect !urn:3gpp:video-orientation!"
            }
        }

        // enableCamImpl and enableMicImpl check mediaSoupDevice.loaded before producing. Producing
        // is therefore only attempted after this call has completed.
        mediaSoupDevice.load(rtpCapabilities)
        DyteLogger.debug("Mediasoup::device_loaded")
    }

    /**
     * Turns the server's receive-transport description into a local receive transport on the
     * loaded device. It then registers the transport with call stats and subscribes to its events.
     */
    override suspend fun createWebRtcTransportRecv(
        model: WebRtcCreateTransportModel,
        iceServers: List<IceServerData>
    ) {
        // A null id fails with IllegalArgumentException before any other field is read.
        val id = requireNotNull(model.id) { "Cannot create recv transport because id is null" }
        val iceServersList = ArrayList<IceServer>()
        // Entries with a null or blank username are dropped. For example, [stun (no username),
        // turn-udp (user), turn-tcp (user)] yields two IceServer objects. A kept entry with a null
        // credential throws NullPointerException.
        iceServers
            .filter { !it.username.isNullOrBlank() }
            .forEach {
                val iceServer = IceServer(listOf(it.url), it.username!!, it.credential!!)
                iceServersList.add(iceServer)
            }

        // usernameFragment, password and iceLite are all required, and so is the iceParameters
        // object itself.
        val iceParameters = io.evbenor.media.IceParameters(
            model.iceParameters!!.usernameFragment!!,
            model.iceParameters.password!!,
            model.iceParameters.iceLite!!
        )

        // A null candidate list gives no candidates. Within each candidate, ip, port, priority,
        // protocol and type are required.
        val localIceCandidate = ArrayList<io.evbenor.media.IceCandidate>().apply {
            model.iceCandidates?.forEach {
                // The transport string depends only on whether tcpType is present. A candidate
                // with tcpType "passive" becomes transport "tcp" with that TcpType, and a
                // candidate without tcpType becomes "udp" with a null TcpType.
                add(
                    io.evbenor.media.IceCandidate(
                        foundation = it.foundation,
                        ip = it.ip!!,
                        port = it.port!!,
                        priority = it.priority!!,
                        protocol = Protocol.fromString(it.protocol!!),
                        type = IceCandidateType.fromString(it.type!!),
                        tcpType = it.tcpType?.let { tcpType -> TcpType.fromString(tcpType) },
                        transport = if (it.tcpType != null) "tcp" else "udp",
                    )
                )
            }
        }

        // Missing dtlsParameters or fingerprints give an empty fingerprint list here. The role
        // lookup below still needs dtlsParameters and its role to be non-null.
        val localFingerprints = ArrayList<DtlsFingerprint>().apply {
            model.dtlsParameters?.fingerprints?.forEach {
                add(DtlsFingerprint(it.algorithm!!, it.value!!))
            }
        }

        val localDtlsParameters = io.evbenor.media.DtlsParameters(
            DtlsRole.fromString(model.dtlsParameters!!.role!!),
            localFingerprints
        )

        DyteLogger.debug("Mediasoup::recvTransport::initializing")

        // The ICE servers are passed by name, and only the filtered TURN entries reach the
        // transport.
        receiveTransport = mediaSoupDevice.createRecvTransport(
            id,
            iceParameters,
            localIceCandidate,
            localDtlsParameters,
            iceServers = iceServersList
        )

        DyteLogger.debug("Mediasoup::recvTransport::initialized")
        // The transport is registered with call stats as soon as it exists, before any consumer is
        // created on it.
        receiveTransport?.let {
            callStatsClient.registerConsumingTransport(
                TransportFacade(false, it)
            )
        }

        // Must follow the assignment above, because handleReceiveTransport dereferences
        // receiveTransport with !!.
        handleReceiveTransport()

    }

    /**
     * Builds the send transport the same way as the receive transport. It then wires the send
     * observer and starts producing camera and microphone media.
     */
    override suspend fun createWebRtcTransportProd(
        model: WebRtcCreateTransportModel,
        iceServers: List<IceServerData>
    ) {
        val id = requireNotNull(model.id) { "Cannot create prod transport because id is null" }
        val iceServersList = ArrayList<IceServer>()
        iceServers
            .filter { !it.username.isNullOrBlank() }
            .forEach {
                val iceServer = IceServer(listOf(it.url), it.username!!, it.credential!!)
                iceServersList.add(iceServer)
            }

        val iceParameters = io.evbenor.media.IceParameters(
            model.iceParameters!!.usernameFragment!!,
            model.iceParameters.password!!,
            model.iceParameters.iceLite!!
        )

        val localIceCandidate = ArrayList<io.evbenor.media.IceCandidate>().apply {
            model.iceCandidates?.forEach {
                add(
                    io.evbenor.media.IceCandidate(
                        foundation = it.foundation,
                        ip = it.ip!!,
                        port = it.port!!,
                        priority = it.priority!!,
                        protocol = Protocol.fromString(it.protocol!!),
                        type = IceCandidateType.fromString(it.type!!),
                        tcpType = it.tcpType?.let { tcpType -> TcpType.fromString(tcpType) },
                        transport = if (it.tcpType != null) "tcp" else "udp",
                    )
                )
            }
        }

        val localFingerprints = ArrayList<DtlsFingerprint>().apply {
            model.dtlsParameters?.fingerprints?.forEach {
                add(DtlsFingerprint(it.algorithm!!, it.value!!))
            }
        }

        val localDtlsParameters = io.evbenor.media.DtlsParameters(
            DtlsRole.fromString(model.dtlsParameters!!.role!!),
            localFingerprints
        )

        DyteLogger.debug("Mediasoup::sendTransport::initializing")
        sendTransport = mediaSoupDevice.createSendTransport(
            id,
            iceParameters,
            localIceCandidate,
            localDtlsParameters,
            iceServers = iceServersList
        )
        DyteLogger.debug("Mediasoup::sendTransport::initialized")
        sendTransport?.let {
            callStatsClient.registerProducingTransport(
                TransportFacade(false, it)
            )
        }

        // The observer is attached before produceMedia, so the transport's "connect" and "produce"
        // events already have a handler when the first producer is created.
        handleProduceTransport()
        produceMedia()
    }

    /**
     * Video and audio are decided independently. A user who cannot publish video still gets a
     * microphone producer if audio is allowed and the meeting type supports audio production.
     */
    override suspend fun produceMedia() {
        DyteLogger.debug("Mediasoup::produceMedia")
        if (controllerContainer.selfController.canPublishVideo() && DyteUtils.getSupportsVideoProduction(
                controllerContainer.metaController.meetingType
            )
        ) {
            connectCameraTransport()
        }
        if (!controllerContainer.selfController.canPublishAudio()) {
            return
        }
        if (!DyteUtils.getSupportsAudioProduction(controllerContainer.metaController.meetingType)) {
            return
        }
        connectAudioTransport("")
    }


    /**
     * Returns at once. The work runs later on serialScope under consumerMutex, and any exception
     * is logged instead of rethrown, so onDone is called only when the consumer was created
     * successfully.
     */
    override fun handleNewConsumer(webSocketConsumerModel: WebSocketConsumerModel, onDone: () -> Unit) {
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

        // The peer must already be in data.joined when this runs. Otherwise error() throws
        // IllegalStateException, which handleNewConsumer logs.
        val participant =
            data.joined.find{
                it.id == webSocketConsumerModel.peerId
            } ?: error("Cannot find participant with peerId ${webSocketConsumerModel.peerId}")

        // Each server encoding becomes a CommonRtpEncodingParameters that carries only its ssrc.
        // An encoding without an ssrc throws NullPointerException.
        val encodings = arrayListOf<CommonRtpEncodingParameters>()

        rtpParams.encodings?.forEach{
            val encoding = CommonRtpEncodingParameters()

            encoding.ssrc = it.ssrc!!.toLong()

            encodings.add(encoding)
        }

        DyteLogger.debug(
            "Mediasoup::consumer::initializing",
            mapOf(
                "consumer.kind" to kind,
                "consumer.producerId" to producerId,
            )
        )

        // mid, codecs, headerExtensions, rtcp, rtcp.cname and rtcp.reducedSize are all required.
        // For each codec, mimeType, parameters and rtcpFeedback must be non-null as well.
        val localRtpParams =  LocalRtpParameters(
            rtpParams.mid!!,
            rtpParams.codecs!!.map {
                // All five codec parameter keys are always written, even when a value is absent.
                // The keys are camel-cased, for example profileLevelId.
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
                // The kind comes from the mime string, not from a kind field. "video/VP8" becomes
                // video and "audio/opus" becomes audio. preferredPayloadType becomes payloadType,
                // and the codec's payloadType becomes rtxPayloadType.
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

        // appData must be present. Its peerId and screenShare entries are stored on the consumer,
        // where handleCloseConsumer and resumeConsumerInternal read them back.
        val consumer = receiveTransport!!.consume(consumerId, producerId, webSocketConsumerModel.peerId, RTCRtpMediaType.fromString(kind), localRtpParams, mapOf(
            "peerId" to webSocketConsumerModel.appData!!.peerId,
            "screenShare" to webSocketConsumerModel.appData.screenShare
        ))

        // Both collections are updated together, and only after consume returns, which keeps each
        // mapped id present in consumers.
        consumers.add(consumer)
        consumersToParticipants[consumerId] = participant

        DyteLogger.debug("Mediasoup::consumer::initialized", mapOf(
            "consumer.kind" to kind,
            "consumer.id" to consumer.id,
            "consumer.peerId" to participant.id
        ))

        // onDone runs only after registration with call stats, so the caller's continuation sees a
        // fully recorded consumer.
        callStatsClient.registerConsumer(ConsumerFacade(isSelfMedia = false, consumer = consumer))
        onDone()
    }


    /**
     * Runs on the caller's thread, not on serialScope. For a screen share consumer it clears the
     * participant's screen share track and announces the end, then drops the consumer from both
     * collections.
     */
    override fun handleCloseConsumer(webSocketConsumerModel: WebSocketConsumerClosedModel) {
        val consumerId = webSocketConsumerModel.id
        DyteLogger.debug("Mediasoup::consumer::closing", mapOf("consumer.id" to consumerId))

        // An unknown id is logged as an error and ignored, and neither collection is touched.
        val consumer = consumers.find { it.id == consumerId }
        if (consumer == null) {
            DyteLogger.error("Mediasoup::consumer::close::not_found", mapOf("consumer.id" to consumerId))
            return
        }

        // peerId must be a String or the cast throws. A screenShare entry that is missing or not a
        // Boolean counts as false.
        val peerId = consumer.appData["peerId"] as String
        val screenShare = consumer.appData["screenShare"] as? Boolean ?: false

        val consumerData = ConsumerAppData(screenShare, peerId)
        // Only screen share consumers trigger a participant update on close. Camera and audio
        // consumers are simply removed from the collections.
        if (consumerData.screenShare) {
            // get the feat participant
            val meetingParticipant = consumersToParticipants[consumerId] ?: return
            // find the feat participant in joined array
            val participantJoined = data.joined.find { dp -> dp.id == meetingParticipant.id } ?: return

            // Set the screen share track to null
            participantJoined._screenShareTrack = null

            // Trigger the onScreenShareEnded event
            controllerContainer.participantController.onPeerScreenSharedEnded(participantJoined)
        }

        // Remove consumer from consumers array
        consumers.remove(consumer)
        // remove from consumerTOParticipants
        consumersToParticipants.remove(consumerId)

        DyteLogger.debug("Mediasoup::consumer::closed", mapOf("consumer.id" to consumerId))
    }


    /**
     * Queues the resume on serialScope behind consumerMutex and returns at once. It is used both
     * by the socket listener set up in init and by other callers.
     */
    override fun resumeConsumer(id: String) {
        serialScope.launch {
            // add this to mutex
            consumerMutex.withLock {
                resumeConsumerInternal(id)
            }
        }
    }

    /**
     * Sets the consumer's video or screen share track on the participant that was recorded when
     * the consumer was created. It must run while consumerMutex is held.
     */
    private fun resumeConsumerInternal(id: String) {
        val consumer = consumers.find { it.id == id }
        if (consumer == null) {
            DyteLogger.error("Mediasoup::resumeConsumer::consumer not found", mapOf("consumer.id" to id))
            return
        }

        // need the corresponding feat participant to set its audio/video track
        val participant = consumersToParticipants[id]

        if (participant == null) {
            DyteLogger.warn("Mediasoup::resumeConsumer::corresponding participant not found", mapOf("consumer.id" to id))
            return
        }

        // set the video track of the participant based on
        // what type of consumer it is

        val isAudioTrack = consumer.track is AudioStreamTrack

        /* TODO: Audio is not added yet */

        if (!isAudioTrack) {
            // Only a Boolean true marks a screen share. A false, missing or non-Boolean entry
            // treats the track as the participant's camera video.
            val isScreenShareTrack = consumer.appData["screenShare"] as? Boolean
            if (isScreenShareTrack == true) {
                val screenShareTrack = consumer.track as VideoStreamTrack
                participant._screenShareTrack = screenShareTrack
                controllerContainer.participantController.onPeerScreenShareStarted(participant)
            } else {
                participant._videoTrack = consumer.track as VideoStreamTrack
                // _videoEnabled mirrors the consumed track's enabled flag at the moment of resume,
                // and the participant controller is then told about the video update.
                participant._videoEnabled = consumer.track.enabled
                controllerContainer.participantController.onVideoUpdate(participant)
            }
        }
    }

    /**
     * Checks publish rights and the camera permission before delegating. Both failures are logged
     * and the call returns without throwing.
     */
    override suspend fun connectCameraTransport() {
        val canPublishVideo = controllerContainer.selfController.canPublishVideo()

        if (!canPublishVideo || !controllerContainer.permissionController.isPermissionGranted(PermissionType.CAMERA)) {
            DyteLogger.error("Mediasoup::producer::produce_not_permitted", mapOf("kind" to "video"))
            return
        }

        enableCamImpl()
    }

    /**
     * Audio counterpart of connectCameraTransport, gated on publish rights and the microphone
     * permission.
     */
    override suspend fun connectAudioTransport(id: String) {
        val canProduceMic = controllerContainer.selfController.canPublishAudio()

        if (!canProduceMic || !controllerContainer.permissionController.isPermissionGranted(PermissionType.MICROPHONE)) {
            DyteLogger.error("Mediasoup::producer::produce_not_permitted", mapOf("kind" to "audio"))
            return
        }

        enableMicImpl()
    }

    /**
     * Checks are done in order: an existing producer, a loaded device, video capability, then the
     * self video flag. Any exception, including one from createCameraProducer, is logged with its
     * stack trace and not rethrown.
     */
    private suspend fun enableCamImpl() {
        try {
            if (cameraProducer != null) {
                DyteLogger.warn("Mediasoup::producer::producer_exist", mapOf("kind" to "video"))
                return
            }

            // Make sure the mediasoup device is loaded
            if (!mediaSoupDevice.loaded) {
                DyteLogger.error("Mediasoup::producer::device_not_loaded")
                return
            }

            // Check that the device can produce video
            val canProduce = mediaSoupDevice.canProduce(RTCRtpMediaType.RTCRtpMediaTypeVideo)

            if (!canProduce) {
                DyteLogger.error("Mediasoup::producer::cannot_produce", mapOf("kind" to "video"))
                return
            }

            // if not enabled to produce video return
            if (!controllerContainer.selfController.self._videoEnabled) {
                DyteLogger.debug("Mediasoup::producer::video_disabled")
                return
            }

            // Initialize the local video track if not already initialized
            if (localVideoTrack == null) {
                localVideoTrack = mediaUtils.getVideoTrack()
                localVideoTrack?.enabled = true // initialize to true
            }

            createCameraProducer()
        } catch (e: Exception) {
            DyteLogger.error(
                "Mediasoup::producer::error",
                mapOf(
                    "kind" to "video",
                    "stack" to e.stackTraceToString()
                )
            )
        }
    }

    private suspend fun enableMicImpl() {
        try {
            if (micProducer != null) {
                DyteLogger.warn("Mediasoup::producer::producer_exist", mapOf("kind" to "audio"))
                return
            }

            // Check if the mediasoup device is loaded
            if (!mediaSoupDevice.loaded) {
                DyteLogger.error("Mediasoup::producer::device_not_loaded")
                return
            }

            // Check that the device can produce audio
            val canProduce = mediaSoupDevice.canProduce(RTCRtpMediaType.RTCRtpMediaTypeAudio)

            if (!canProduce) {
                DyteLogger.error("Mediasoup::producer::cannot_produce", mapOf("kind" to "audio"))
                return
            }

            // A microphone track created here starts enabled only if self._audioEnabled is true.
            if (localAudioTrack == null) {
                localAudioTrack = mediaUtils.createAudioTrack()
                localAudioTrack?.enabled = controllerContainer.selfController.self._audioEnabled
            }

            createMicProducer()
        } catch (e: Exception) {
            DyteLogger.error(
                "Mediasoup::producer::error",
                mapOf(
                    "kind" to "audio",
                    "stack" to e.stackTraceToString()
                )
            )
            // If anything fails while producing audio, the microphone track is disabled, so a
            // track that is not being sent is not left live.
            localAudioTrack?.enabled = false
        }
    }

    /**
     * Both enableMicImpl and unmuteSelfAudio call this. The micProducer check below keeps a second
     * call from producing the microphone twice.
     */
    private suspend fun createMicProducer() {

        val transport = sendTransport
        val audioTrack = this.localAudioTrack

        // Reads both fields into locals before the null check, so the produce call uses the same
        // transport and track that were checked.
        if (transport == null || audioTrack == null) {
            DyteLogger.error("Mediasoup::producer::Send transport or local audio track is null");
            return;
        }

        if(!controllerContainer.selfController.canPublishAudio()) {
            DyteLogger.warn("Mediasoup::producer::produce_not_permitted", mapOf("kind" to "audio"))
            return
        }

        if (this.micProducer == null) {

            val metaData = ConsumerAppData(
                false,
                controllerContainer.metaController.peerId
            )
            DyteLogger.debug("Mediasoup::producer::initializing")

            // getAudioStream must return a stream or !! throws. appData carries only peerId, so
            // the send observer's "produce" handler reports this producer as not a screen share.
            this.micProducer = transport.produce(track = audioTrack, mediaUtils.getAudioStream()!!,
                appData = mapOf("peerId" to metaData.peerId),
                source = ""
            )

            this.micProducer?.let {

                DyteLogger.debug(
                    "Mediasoup::producer::initialized",
                    mapOf(
                        "producer.kind" to "audio",
                        "producer.id" to it.id
                    )
                )
                // Only a successfully created producer is registered with call stats.
                callStatsClient.registerProducer(ProducerFacade(false, it))
            }

        } else {
            DyteLogger.debug("Mediasoup::producer::already_exists")
        }
    }


    /**
     * A closed camera producer, such as one closed by muteSelfVideo, does not block this method,
     * and a new producer replaces it.
     */
    private suspend fun createCameraProducer() {
        if (cameraProducer != null && cameraProducer?.closed == false) {
            DyteLogger.error("MediasoupCamera producer already exists and is open");
            return;
        }

        val transport = sendTransport

        if (transport == null || localVideoTrack == null) {
            DyteLogger.error("Mediasoup::producer::Send transport or local video track is null");
            return
        }

        if (!controllerContainer.selfController.canPublishVideo()) {
            DyteLogger.warn("Mediasoup::producer::produce_not_permitted",
                mapOf("kind" to "video")
            )
            return
        }

        // The metadata is reduced to a one-entry peerId map, so no screenShare key reaches the
        // "produce" handler.
        val appData : Map<String, Any> = ConsumerAppData(
            false,
            controllerContainer.metaController.peerId
        ).run {
            mapOf<String, Any>("peerId" to peerId)
        }

        // Replace an ended track with a fresh one before producing
        if (localVideoTrack?.readyState is Ended) {
            localVideoTrack = mediaUtils.getVideoTrack()
        }

        // self._videoTrack is updated before producing, so the self view shows the same track that
        // is about to be sent.
        controllerContainer.selfController.self._videoTrack = localVideoTrack


        DyteLogger.debug("Mediasoup::producer::initializing",
            mapOf("producer.kind" to "video")
        )


        // A single active encoding with scaleResolutionDownBy 1.0 sends the camera at its full
        // capture resolution.
        val encoding = CommonRtpEncodingParameters()

        encoding.active = true
        encoding.scaleResolutionDownBy = 1.0

        // localVideoTrack was checked above but can be reassigned by the Ended check.
        // getVideoStream must return a stream or !! throws.
        this.cameraProducer = transport.produce(
            this.localVideoTrack!!,
            mediaUtils.getVideoStream()!!,
            encodings = listOf(
                encoding
            ),
            preferredCodec = mediaSoupDevice.rtpCapabilities()?.codecs?.first {
                // first{} throws NoSuchElementException when the device lists no VP8 codec; if
                // rtpCapabilities yields null, preferredCodec is null instead.
                it.mimeType.lowercase() == "video/vp8"
            },
            appData = appData,
            source = ""
        )


        // Registration with call stats happens only when produce returned a producer.
        this.cameraProducer?.let {
            DyteLogger.debug("Mediasoup::producer::initialized", mapOf(
                "producer.kind" to "video",
                "producer.id" to it.id
            ))

            callStatsClient.registerProducer(ProducerFacade(false, it))
        }
    }

    /**
     * Always returns true. Even when no screen share producer exists, it still clears self's
     * screen share track and cleans up the platform screen share.
     */
    override suspend fun stopShareScreen(reason: String?): Boolean {
        withContext(serialScope.coroutineContext) {
            semaphore.withPermit {
                DyteLogger.debug("stopShareScreen()")
                controllerContainer.selfController.self._screenShareTrack = null
                mediaUtils.cleanupScreenshare()
                val content = HashMap<String, JsonElement>()
                // Without a screenshare producer there is nothing to close or announce
                screenshareProducer?.let { producer ->
                    content["producerId"] = JsonPrimitive(producer.id)
                    // The server is told to close the producer before it is closed locally. Then
                    // the participant controller and self listeners are told that the share
                    // stopped.
                    controllerContainer.roomNodeSocketService.sendMessage(
                        OutboundMeetingEventType.CLOSE_PRODUCER,
                        JsonObject(content)
                    )
                    screenshareProducer?.close(reason)
                    controllerContainer.participantController.onPeerScreenSharedEnded(
                        controllerContainer.selfController.self
                    )
                    controllerContainer.selfController.emitEvent(ShareStoppedCallback)
                }
            }
        }
        return true
    }

    /**
     * Only disables the microphone track. The mic producer stays open, and the toggle event goes
     * to call stats only after the room is joined.
     */
    override suspend fun muteSelfAudio(): Boolean {
        DyteLogger.debug("Mediasoup::muteSelf")
        if (controllerContainer.selfController._roomJoined) {
            callStatsClient.sendAudioToggleEvent(false)
        }

        localAudioTrack?.enabled = false

        return true
    }

    /**
     * Always enables the track and returns true. A mic producer is created and the toggle reported
     * only when the room is joined, so unmuting before join leaves producing to the send-transport
     * path.
     */
    override suspend fun unmuteSelfAudio(): Boolean {
        DyteLogger.debug("Mediasoup::unmuteSelf")
        if (localAudioTrack == null) {
            localAudioTrack = controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack()
        }
        if (controllerContainer.selfController._roomJoined) {
            createMicProducer()
            callStatsClient.sendAudioToggleEvent(true)
        } else {
            DyteLogger.info("Mediasoup::unmuteSelf::room_not_joined")
        }

        localAudioTrack?.enabled = true

        return true
    }

    /**
     * There are three outcomes. Not joined: disable and drop the track. Joined with no camera
     * producer: drop the track. Joined with a producer: close it, report the close through
     * mediaSoupController and drop the track.
     */
    override suspend fun muteSelfVideo(): Boolean {
        DyteLogger.debug("Mediasoup::muteSelfVideo")
        if (controllerContainer.selfController._roomJoined) {
            callStatsClient.sendVideoToggleEvent(false)
            if (cameraProducer != null) {
                cameraProducer?.close()
            } else {
                localVideoTrack = null
                return true
            }
        } else {
            DyteLogger.debug("Mediasoup::muteSelfVideo::room_not_joined")
            localVideoTrack?.enabled = false
            localVideoTrack = null
            return true
        }

        // The id comes from mediaSoupController, not from cameraProducer, so the close report
        // depends on that controller having recorded the video producer id.
        val videoProducerId = controllerContainer.mediaSoupController.videoProduceId
        if (videoProducerId != null) {
            controllerContainer.mediaSoupController.onProducerClose(videoProducerId)
        }
        localVideoTrack = null
        return true
    }

    /**
     * Always enables whatever track it ends up with, publishes it as self._videoTrack and returns
     * true. A producer is created only when the room is joined.
     */
    override suspend fun unmuteSelfVideo(): Boolean {
        DyteLogger.debug("Mediasoup::unmuteSelfVideo")
        // A fresh camera track is needed when the old one was killed, is missing or has ended
        if (onCameraStreamKilled || localVideoTrack == null ||
            localVideoTrack!!.readyState is MediaStreamTrackState.Ended
        ) {
            localVideoTrack = mediaUtils.getVideoTrack()
        }

        if (controllerContainer.selfController._roomJoined) {
            // After a mute, cameraProducer is closed but not null, and createCameraProducer's
            // closed check lets it replace that producer.
            createCameraProducer()
            callStatsClient.sendVideoToggleEvent(true)
        } else {
            DyteLogger.debug("Mediasoup::unmuteSelfVideo::room_not_joined")
        }

        localVideoTrack?.enabled = true
        controllerContainer.selfController.self._videoTrack = localVideoTrack

        return true
    }

    /**
     * Iterates over a copy, so closing a consumer cannot disturb the iteration, and skips
     * consumers that are already closed. Both collections are then cleared together.
     */
    override suspend fun cleanupConsumers() {
        ArrayList(consumers).forEach { consumer ->
            if (!consumer.closed) {
                consumer.close()
            }
        }
        consumersToParticipants.clear()
        consumers.clear()
        DyteLogger.debug("Mediasoup::cleanupConsumers")
    }

    /**
     * Closes camera and mic and runs the full stopShareScreen flow, then sets all three producers
     * to null, so later enable calls produce again instead of finding an existing producer.
     */
    override suspend fun cleanupProducers(reason: String?) {
        cameraProducer?.close("disconnection cleanup")
        micProducer?.close("disconnection cleanup")
        stopShareScreen("disconnection cleanup")
        cameraProducer = null
        micProducer = null
        screenshareProducer = null
    }

    /**
     * Replaces both local tracks with new ones. Existing producers, self._videoTrack and the
     * tracks' enabled flags are not changed here.
     */
    override suspend fun refreshTracks() {
        localAudioTrack = controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack()
        localVideoTrack = controllerContainer.platformUtilsProvider.mediaUtils.createVideoTrack()
    }

    override suspend fun startShareScreen() {
        // Runs on serialScope and holds a single-permit semaphore. Overlapping start calls
        // therefore run one at a time, and each sees the producer left by the previous call.
        withContext(serialScope.coroutineContext) {
            semaphore.withPermit {
                // An open screen share producer ends the call with an error log, while a closed
                // one lets a new share start.
                if (screenshareProducer != null && !screenshareProducer!!.closed) {
                    DyteLogger.error("MediasoupCamera producer already exists and is open")
                    return@withPermit
                }

                val sendTransport = sendTransport
                if (sendTransport == null) {
                    DyteLogger.error("Mediasoup::producer::Send transport is null")
                    return@withPermit
                }

                // screenshareInitInProgress also stops a second start while the platform screen
                // share request is still pending.
                if (controllerContainer.selfController.screenshareInitInProgress) {
                    DyteLogger.debug("DyteCommonMediaUtils::getScreenshareStream::screenshare already initialized")
                    return@withPermit
                }
                controllerContainer.selfController.screenshareInitInProgress = true
                // getScreenShareStream returns null when no stream is obtained. In that case
                // listeners get onScreenShareStartFailed and no producer is created.
                val stream = mediaUtils.getScreenShareStream(controllerContainer.selfController)
                if (stream == null) {
                    controllerContainer.selfController.emitEvent { onScreenShareStartFailed() }
                    return@withPermit
                }
                // The first item of the pair is the video track to send, and the second is passed
                // to produce as the stream argument.
                val localScreenShareTrack = stream.first
                val localScreenShareAudioTrack = stream.second
                val appData = ConsumerAppData(false, controllerContainer.metaController.peerId)

                controllerContainer.selfController.self._screenShareTrack = localScreenShareTrack

                DyteLogger.warn(
                    "Mediasoup::producer::initializing",
                    mapOf(
                        "producer.kind" to "video",
                        "screenshare" to "true"
                    )
                )

                // Screen share is always sent with the VP8 codec
                screenshareProducer = sendTransport.produce(
                    track = localScreenShareTrack,
                    stream = localScreenShareAudioTrack,
                    preferredCodec = mediaSoupDevice.rtpCapabilities()?.codecs?.first {
                        it.mimeType.lowercase() == "video/vp8"
                    },
                    appData = mapOf(
                        ("screenShare" to true),
                        ("peerId" to appData.peerId)
                    ),
                    source = "",
                )

                // Listeners are told the share started right after produce returns, before the
                // producer is registered with call stats.
                controllerContainer.participantController.onPeerScreenShareStarted(
                    controllerContainer.selfController.self
                )
                controllerContainer.selfController.emitEvent { onScreenShareStarted() }

                screenshareProducer?.let {
                    DyteLogger.debug(
                        "Mediasoup::producer::initialized screenshare",
                        mapOf(
                            "producer.kind" to "video",
                            "producer.id" to it.id
                        )
                    )
                    callStatsClient.registerProducer(ProducerFacade(false, it))
                }

                // Reset only after a successful produce. The early returns above this line leave
                // the flag as it was.
                controllerContainer.selfController.screenshareInitInProgress = false
            }
        }
    }


    /**
     * Closes both transports and sets them to null. After this, createMicProducer,
     * createCameraProducer and startShareScreen log and return until a new send transport is
     * created.
     */
    override suspend fun cleanupTransport() {
        this.receiveTransport?.close()
        this.sendTransport?.close()
        this.receiveTransport = null
        this.sendTransport = null
    }

    /**
     * Muting happens first, while the room may still be joined, so toggle events and the camera
     * producer close are reported. Transports and platform media are released next, and stats stop
     * last. An exception skips every later step and is only logged.
     */
    override suspend fun leaveCall() {
        DyteLogger.info("Mediasoup::leaveCall")
        try {
            muteSelfAudio()
            muteSelfVideo()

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
     * The audio track is returned untyped as Any?, next to the typed video track. Either one can
     * be null.
     */
    override fun getSelfTrack(): Pair<Any?, VideoStreamTrack?> {
        return Pair(this.localAudioTrack, this.localVideoTrack)
    }

    /**
     * The camera is switched only while the local video track exists and is enabled. Otherwise the
     * call does nothing.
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
     * The id is compared against mic, camera and screen share in that order, and only the first
     * match is closed and set to null. An id that matches none of them has no effect.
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

    /**
     * Only records the event. The new track is fetched on the next unmuteSelfVideo.
     */
    override fun onCameraStreamKilled() {
        onCameraStreamKilled = true
    }

    /**
     * Collects receive-transport events on serialScope, so handlers run one at a time together
     * with consumer work. It must be called once per new receive transport.
     */
    private fun handleReceiveTransport() {
        this.receiveTransport!!.observer.onEach {
            when (it.name) {
                "close" -> {
                    DyteLogger.info("Mediasoup::recvTransport::close")

                    // Every consumer currently in the list is handed to call stats as affected by
                    // the transport close. The list itself is not changed here.
                    consumers.forEach { consumer ->
                        callStatsClient.registerConsumerListenerOnTransportClose(
                            ConsumerFacade(false, consumer)
                        )
                    }
                }

                "connectionstatechanged" -> {
                    // The state is read from event data, so a missing state is logged as the text
                    // "null".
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

                    val listenerFingerprints = arrayListOf<Fingerprint>()

                    mediasoupDtlsParameters.fingerprints.forEach { fp ->
                        listenerFingerprints.add(
                            Fingerprint(
                                fp.algorithm,
                                fp.value
                            )
                        )
                    }
                    // The transport's DTLS role and fingerprints are repacked into the signalling
                    // model before being JSON-encoded for the server.
                    val localDtlsParameters = DtlsParameters(
                        listenerFingerprints,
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


    // Reacts to the send transport's events: connects it, produces media and reports state changes.
    private fun handleProduceTransport() {
        // "produce" has to hand a producer id back through externalObserver. "connect" and "close"
        // mirror the receive-side handlers, and "producerClose" and "newproducer" do nothing.
        sendTransport!!.observer.onEach {
            when (it.name) {
                "connect" -> {
                    DyteLogger.debug("Mediasoup::sendTransport::ice_state_connected")
                    // The event must carry io.evbenor.media.DtlsParameters under dtlsParameters,
                    // otherwise the cast throws and the collector ends.
                    val mediasoupDtlsParameters = it.data!!["dtlsParameters"] as io.evbenor.media.DtlsParameters
                    val listenerFingerprints = mutableListOf<Fingerprint>()
                    mediasoupDtlsParameters.fingerprints.forEach { fingerprint ->
                        listenerFingerprints.add(Fingerprint(fingerprint.algorithm, fingerprint.value))
                    }
                    val localDtlsParameters =
                        DtlsParameters(
                            listenerFingerprints,
                            DtlsRole.value(mediasoupDtlsParameters.role)
                        )

                    // Encodes with the explicit serializer and sends the result together with the
                    // send transport id.
                    controllerContainer.mediaSoupController.onSendTransportConnected(
                        sendTransport!!.id, Json.encodeToString(
                            DtlsParameters.serializer(),
                            localDtlsParameters
                        )
                    )
                }

                "connectionstatechanged" -> {
                    DyteLogger.info(
                        "Mediasoup::sendTransport::status_changed",
                        mapOf(
                            "status" to it.data?.get("state").toString()
                        )
                    )
                }
                "produce" -> {
                    DyteLogger.debug("Mediasoup::sendTransport::onProduce")
                    // A missing rtpParameters entry makes the cast to the non-null
                    // LocalRtpParameters type throw.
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
                        localkind = RTCRtpMediaType.value(parameters.kind)

                        // localkind is set from this codec just before, so every audio codec is
                        // reported with 2 channels. For example, opus with numChannels 1 is sent
                        // as 2, while video codecs keep numChannels. Each parameter is cast to its
                        // type, and a missing key gives null.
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

                    // Only uri, id and encrypted are taken from each header extension. The other
                    // HeaderExtension fields are sent as null.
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

                    // toInt keeps the low 32 bits of the Long ssrc, so 3000000000 becomes
                    // -1294967296.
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

                    // Missing appData becomes an empty map. A missing peerId then becomes the
                    // string "null", because toString is called on a null value.
                    val appData = (it.data?.get("appData") ?: emptyMap<Any, Any>()) as Map<*, *>
                    val consumerAppData = ConsumerAppData(
                        peerId = appData["peerId"].toString()
                    )
                    // The mere presence of a screenShare key marks the producer as a screen share,
                    // even with the value false. The value must be a Boolean or the cast throws.
                    var isScreenshare = false
                    if (appData.containsKey("screenShare")) {
                        consumerAppData.screenShare = appData["screenShare"] as Boolean
                        isScreenshare = true
                    }
                    val appDataString =
                        Json.encodeToString(ConsumerAppData.serializer(), consumerAppData)
                    DyteLogger.debug("Mediasoup::produce $appData")
                    // The kind is lowercased text from the event, with "null" when it is absent.
                    // The server's answer is the producer id used in the reply below.
                    val producerId = controllerContainer.mediaSoupController.onProduce(
                        transportId = sendTransport!!.id,
                        kind = it.data?.get("kind").toString().lowercase(),
                        rtpParameters = produceRtpParamsString,
                        appData = appDataString,
                        isScreenShare = isScreenshare,
                    )
                    // The "returnProduce" event carries the server's producerId back to the send
                    // transport through its externalObserver.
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
                    // On close, only the mic and camera producers are registered with call stats
                    // as affected by the transport close. The screen share producer is not.
                    DyteLogger.info("Mediasoup::sendTransport::onClose")
                    micProducer?.let { ProducerFacade(false, it) }?.let { producer ->
                        callStatsClient.registerProducerListenerOnTransportClose(
                            producer
                        )
                    }
                    cameraProducer?.let { ProducerFacade(false, it) }?.let { producer ->
                        callStatsClient.registerProducerListenerOnTransportClose(
                            producer
                        )
                    }
                }
                "newproducer" -> {

                }
            }
        }.launchIn(serialScope)
    }
}
