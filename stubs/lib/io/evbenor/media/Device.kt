// Stand-in for the mediasoup client library's device: keeps the router's RTP capabilities,
// answers canProduce from them and creates the send and receive transports. No RTP is sent.
package io.evbenor.media

import io.evbenor.media.utils.RTCRtpMediaType
import io.evbenor.media.utils.RtpCapabilities
import io.evbenor.webrtc.IceServer

interface Logger {
    fun log(message: String)
}

class Device(private val logger: Logger) {
    private var capabilities: RtpCapabilities? = null

    val loaded: Boolean get() = capabilities != null

    /** The loaded router capabilities, or null before load. */
    fun rtpCapabilities(): RtpCapabilities? = capabilities

    suspend fun load(routerRtpCapabilities: RtpCapabilities) {
        capabilities = routerRtpCapabilities
        logger.log("device loaded with ${routerRtpCapabilities.codecs.size} codecs")
    }

    fun canProduce(kind: RTCRtpMediaType): Boolean = capabilities?.codecs?.any { it.kind == kind } == true

    /**
     * The ICE parameters, candidates and servers are ignored here, while mediasoup hands them to
     * the WebRTC peer connection it creates for the transport.
     */
    fun createSendTransport(
        id: String, iceParameters: IceParameters, iceCandidates: List<IceCandidate>,
        dtlsParameters: DtlsParameters, iceServers: List<IceServer> = emptyList(),
    ): Transport = createTransport(id, true, dtlsParameters)

    fun createRecvTransport(
        id: String, iceParameters: IceParameters, iceCandidates: List<IceCandidate>,
        dtlsParameters: DtlsParameters, iceServers: List<IceServer> = emptyList(),
    ): Transport = createTransport(id, false, dtlsParameters)

    private fun createTransport(id: String, sending: Boolean, remote: DtlsParameters): Transport {
        val caps = checkNotNull(capabilities) { "device not loaded" }
        logger.log("${if (sending) "send" else "recv"} transport $id created")
        return Transport(id, sending, caps, remote.role)
    }
}
