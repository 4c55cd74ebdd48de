package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.media.TransportFacade
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.core.utils.DyteUtils
import io.evbenor.media.Device
import io.evbenor.media.DtlsFingerprint
import io.evbenor.media.DtlsRole
import io.evbenor.media.IceCandidateType
import io.evbenor.media.Protocol
import io.evbenor.media.TcpType
import io.evbenor.media.Transport
import io.evbenor.webrtc.IceServer

class DyteMediaSoup(
    private val callStatsClient: CallStats
) : IDyteMediaSoupUtils {
    /**
     * Both lateinit fields must be assigned before any transport or produce call, or access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var controllerContainer: IControllerContainer
    private var sendTransport: Transport? = null
    private var receiveTransport: Transport? = null
    private lateinit var mediaSoupDevice: Device

    override suspend fun createWebRtcTransportRecv(
        model: WebRtcCreateTransportModel,
        iceServers: List<IceServerData>
    ) {
        val id = requireNotNull(model.id) { "Cannot create recv transport because id is null" }
        val iceServersList = ArrayList<IceServer>()
        // Only servers with a non-blank username are kept. Each kept server must also have a
        // credential, or the !! below throws a NullPointerException.
        iceServers
            .filter { !it.username.isNullOrBlank() }
            .forEach {
                val iceServer = IceServer(listOf(it.url), it.username!!, it.credential!!)
                iceServersList.add(iceServer)
            }

        // All three ICE fields are required; a null in any of them aborts creation before a
        // transport exists.
        val iceParameters = io.evbenor.media.IceParameters(
            model.iceParameters!!.usernameFragment!!,
            model.iceParameters!!.password!!,
            model.iceParameters!!.iceLite!!
        )

        val localIceCandidate = ArrayList<io.evbenor.media.IceCandidate>().apply {
            // A missing candidate list yields an empty list, but each candidate present must carry
            // ip, port, priority, protocol and type.
            model.iceCandidates?.forEach {
                add(
                    io.evbenor.media.IceCandidate(
                        foundation = it.foundation,
                        ip = it.ip!!,
                        port = it.port!!,
                        priority = it.priority!!,
                        protocol = Protocol.fromString(it.protocol!!),
                        type = IceCandidateType.fromString(it.type!!),
                        tcpType = it.tcpType?.let { it1 -> TcpType.fromString(it1) },
                        transport = if (it.tcpType != null) "tcp" else "udp",
                    )
                )
            }
        }

        val localFingerprints = ArrayList<DtlsFingerprint>().apply {
            model.dtlsParameters?.fingerprints?.forEach() {
                add(DtlsFingerprint(it.algorithm!!, it.value!!))
            }
        }

        // The fingerprint list may be empty, but dtlsParameters and its role are required, so this
        // throws if either is null.
        val localDtlsParameters = io.evbenor.media.DtlsParameters(
            DtlsRole.fromString(model.dtlsParameters!!.role!!),
            localFingerprints
        )

        DyteLogger.debug("Mediasoup::recvTransport::initializing")

        receiveTransport = mediaSoupDevice.createRecvTransport(
            id,
            iceParameters,
            localIceCandidate,
            localDtlsParameters,
            iceServers = iceServersList
        )

        DyteLogger.debug("Mediasoup::recvTransport::initialized")
        receiveTransport?.let {
            callStatsClient.registerConsumingTransport(
                TransportFacade(false, it)
            )
        }

        // Runs only after the transport is stored and registered, so the handler sees the new
        // receiveTransport.
        handleReceiveTransport()

    }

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
            model.iceParameters!!.password!!,
            model.iceParameters!!.iceLite!!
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
                        tcpType = it.tcpType?.let { it1 -> TcpType.fromString(it1) },
                        transport = if (it.tcpType != null) "tcp" else "udp",
                    )
                )
            }
        }

        val localFingerprints = ArrayList<DtlsFingerprint>().apply {
            model.dtlsParameters?.fingerprints?.forEach() {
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

        // Handlers are attached before produceMedia, so producing starts on a fully set-up send
        // transport.
        handleProduceTransport()
        produceMedia()
    }

    override suspend fun produceMedia() {
        DyteLogger.debug("Mediasoup::produceMedia")
        // Video and audio are decided separately. A meeting that refuses video can still send
        // audio.
        if (controllerContainer.selfController.canPublishVideo() && DyteUtils.getSupportsVideoProduction(
                controllerContainer.metaController.meetingType
            )
        ) {
            connectCameraTransport()
        }
        // Audio needs both the publish permission and meeting-type support; either one failing
        // skips it.
        if (!controllerContainer.selfController.canPublishAudio()) {
            return
        }
        if (!DyteUtils.getSupportsAudioProduction(controllerContainer.metaController.meetingType)) {
            return
        }
        connectAudioTransport("")
    }

}
