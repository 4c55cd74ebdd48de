/*
 * Declares the media-layer contracts behind the local participant. IDyteSFUUtils holds the calls
 * that every media server type answers: leaving the call, muting and unmuting audio and video, and
 * starting or stopping a screen share. IDyteMediaSoupUtils adds the mediasoup path: router
 * capabilities are loaded, receive and send transports are created with ICE servers, local media
 * is produced, and remote consumers are added, paused, resumed and closed as socket messages
 * arrive. IDyteCommonMediaUtils extends the platform media contract with stopping local video and
 * audio and a camera-closed signal.
 */
package io.evbenor.core.media

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.platform.IDyteMediaUtils
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.webrtc.VideoStreamTrack

/** The media layer the self controller drives: mediasoup or hive. */
interface IDyteSFUUtils {
    suspend fun leaveCall()

    suspend fun muteSelfAudio(): Boolean

    suspend fun unmuteSelfAudio(): Boolean

    suspend fun muteSelfVideo(): Boolean

    suspend fun unmuteSelfVideo(): Boolean

    suspend fun startShareScreen()

    suspend fun stopShareScreen(reason: String?): Boolean
}

/** The mediasoup media layer: transports, producers and consumers of a room-node meeting. */
interface IDyteMediaSoupUtils : IDyteSFUUtils {
    fun init(controllerContainer: IControllerContainer)

    suspend fun loadRouterRtpCapabilities(routerRtpCapabilities: RouterCapabilitiesModel)

    /**
     * Receive and send transports are created by separate calls, and each takes its own
     * create-transport model and ICE server list.
     */
    suspend fun createWebRtcTransportRecv(model: WebRtcCreateTransportModel, iceServers: List<IceServerData>)

    suspend fun createWebRtcTransportProd(model: WebRtcCreateTransportModel, iceServers: List<IceServerData>)

    suspend fun produceMedia()

    fun handleNewConsumer(webSocketConsumerModel: WebSocketConsumerModel, onDone: () -> Unit)

    fun handleCloseConsumer(webSocketConsumerModel: WebSocketConsumerClosedModel)

    fun resumeConsumer(id: String)

    suspend fun connectCameraTransport()

    suspend fun connectAudioTransport(id: String)

    suspend fun cleanupConsumers()

    suspend fun cleanupProducers(reason: String?)

    suspend fun refreshTracks()

    suspend fun cleanupTransport()

    /**
     * The first element is typed Any?, so callers must cast it. The second is the local video
     * track. Either may be null.
     */
    fun getSelfTrack(): Pair<Any?, VideoStreamTrack?>

    fun switchCamera(deviceId: String?)

    fun handleResumeConsumer(id: String)

    fun handlePauseConsumer(id: String)

    suspend fun handleCloseProducer(id: String)

    fun onCameraStreamKilled()
}

/** Local camera, microphone and screen streams, shared by the platforms. */
interface IDyteCommonMediaUtils : IDyteMediaUtils {
    fun stopVideo()

    fun stopAudio()

    fun onCameraClosed()
}
