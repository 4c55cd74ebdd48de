package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.models.AuthPayload
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDyteMediaUtils
import io.evbenor.core.socket.RoomNodeSocketService
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.media.Consumer
import io.evbenor.media.Device
import io.evbenor.media.Producer
import io.evbenor.media.Transport
import io.evbenor.media.utils.LocalRtpCodecParameters
import io.evbenor.media.utils.RTCRtpMediaType
import io.evbenor.media.utils.RtcpFeedback
import io.evbenor.media.utils.RtpCapabilities
import io.evbenor.media.utils.RtpHeaderDirection
import io.evbenor.media.utils.RtpHeaderExtension
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore

class DyteMediaSoup(
    private val callStatsClient: CallStats,
    private val data: DyteRoomParticipants,
    private val socketService: RoomNodeSocketService
) : IDyteMediaSoupUtils {

    /**
     * Both lateinit fields are set only in init(), so init() must run before any method that
     * touches them.
     */
    private lateinit var controllerContainer: IControllerContainer
    private lateinit var mediaUtils: IDyteMediaUtils

    private var sendTransport: Transport? = null
    private var receiveTransport: Transport? = null

    private var onCameraStreamKilled = false
    private val consumersToParticipants = hashMapOf<String, DyteJoinedMeetingParticipant>()
    private val consumers = arrayListOf<Consumer>()

    private var micProducer: Producer? = null
    private var cameraProducer: Producer? = null
    private var screenshareProducer: Producer? = null

    private lateinit var mediaSoupDevice: Device

    private var localVideoTrack: VideoStreamTrack? = null
    private var localAudioTrack: AudioStreamTrack? = null

    private val consumerMutex = Mutex()

    private val semaphore = Semaphore(1)

    private val serialScope = CoroutineScope(newSingleThreadContext("DyteMediaSoup"))



    override fun init(controllerContainer: IControllerContainer) {
        // mediaUtils is assigned first because setPlatform and the track creation below go through
        // it.
        this.mediaUtils = controllerContainer.platformUtilsProvider.mediaUtils
        mediaUtils.setPlatform(controllerContainer.platformUtilsProvider.platformUtils.osName)
        this.controllerContainer = controllerContainer

        // startCallStats reads controllerContainer.metaController.peerId, so it must run after
        // controllerContainer is assigned above.
        startCallStats()

        // A local video track is created only if all four checks pass. Otherwise localVideoTrack
        // stays null and self video is not enabled.
        if (controllerContainer.metaController.meetingConfig.enableVideo &&
            controllerContainer.permissionController.isPermissionGrated(PermissionType.CAMERA) &&
            controllerContainer.selfController.canPublishVideo() &&
            controllerContainer.metaController.meetingType !== DyteMeetingType.AUDIO_ROOM
        ) {
            localVideoTrack = this.mediaUtils.getVideoTrack()
            controllerContainer.selfController.self.set_videoTrack(localVideoTrack)
            controllerContainer.selfController.self.set_videoEnabled(true)
        }

        // The audio track follows the same rule: config, permission and publish rights must all
        // allow it.
        if (controllerContainer.metaController.meetingConfig.enableAudio
            && controllerContainer.permissionController.isPermissionGrated(PermissionType.MICROPHONE) &&
            controllerContainer.selfController.canPublishAudio()
        ) {
            localAudioTrack = this.mediaUtils.createAudioTrack()
            controllerContainer.selfController.self.set_audioEnabled(true)
        }

        socketService.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_RESUME_CONSUMER,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    // Throws ClassCastException if this event type ever arrives with a different
                    // payload class.
                    val payload = event.payload as WebSocketConsumerResumedModel

                    resumeConsumer(payload.id)
                }
            }
        )
    }

    private fun startCallStats() {
        callStatsClient.authenticate(
            AuthPayload(controllerContainer.metaController.peerId)
        )
        // The argument evaluates to 7000.
        callStatsClient.startPingStats(700 * 10)
    }

    /**
     * Configures mediaSoupDevice with the given caps
     */
    override suspend fun loadRouterRtpCapabilities(routerRtpCapabilities: RouterCapabilitiesModel) {
        // A fresh Device is created on every call and replaces any earlier one. Until this runs,
        // reading mediaSoupDevice throws UninitializedPropertyAccessException.
        mediaSoupDevice = Device(MediasoupLogger())
        DyteLogger.debug("Mediasoup::device_created")

        val codecArray = arrayListOf<LocalRtpCodecParameters>()

        val headerExtArray = arrayListOf<RtpHeaderExtension>()
        val rtpCapabilities: RtpCapabilities

        val codecs = routerRtpCapabilities.codecs

        // A null codec list is treated as empty, so the capabilities carry no codecs.
        if (codecs != null) {
            for (codec in codecs) {
                val convertedRtcpFeedback = arrayListOf<RtcpFeedback>()
                val rtcpFeedback = codec.rtcpFeedback
                if (rtcpFeedback != null) {
                    for (fb in rtcpFeedback) {
                        // The !! here and in the codec and header extension fields below throw
                        // NullPointerException if the router omits a field. That aborts the whole
                        // method before load(), leaving the device unloaded.
                        convertedRtcpFeedback.add(
                            RtcpFeedback(
                                fb.type!!,
                                fb.parameter!!
                            )
                        )
                    }
                }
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

        // A null header extension list is treated as empty.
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

        rtpCapabilities = RtpCapabilities(codecArray, headerExtArray)

        // Rewrites the standard video-orientation URI to a value that no longer equals it. This
        // runs before load(), so the device is loaded with the altered URI.
        headerExtArray.forEachIndexed { index, rtpHeaderExtension ->
            if (rtpHeaderExtension.uri == "urn:3gpp:video-orientation") {
                headerExtArray[index].uri = "do not respect !urn:3gpp:video-orientation!"
            }
        }

        mediaSoupDevice.load(rtpCapabilities)
        DyteLogger.debug("Mediasoup::device_loaded")
    }

}
