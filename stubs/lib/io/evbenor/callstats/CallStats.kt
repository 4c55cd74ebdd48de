// Stand-in for the call-statistics service and its client: each client tells its observer of each
// event it is sent; the service side (`CallStats.received`) holds, in order, what every client of
// this process sent, with the peer it authenticated as.
package io.evbenor.callstats

import io.evbenor.callstats.events.PeerMetaData
import io.evbenor.callstats.media.ConsumerFacade
import io.evbenor.callstats.media.ProducerFacade
import io.evbenor.callstats.media.TransportFacade
import io.evbenor.callstats.models.AuthPayload
import io.evbenor.callstats.models.Environment
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope

interface CallStatsObserver {
    fun onEvent(name: String)
}

/** One recorded event: the authenticated peer, the name of the call that sent it and its argument, if any. */
data class CallStatsEvent(val peerId: String?, val name: String, val value: Any?)

class CallStats(
    val enableLogging: Boolean,
    private val callStatsObserver: CallStatsObserver,
    val env: Environment,
    val scope: CoroutineScope,
) {
    private var peerId: String? = null

    private fun record(name: String, value: Any? = null) {
        service += CallStatsEvent(peerId, name, value)
        callStatsObserver.onEvent(name)
    }

    fun authenticate(payload: AuthPayload) {
        peerId = payload.peerId
        record("authenticate", payload)
    }
    fun startPingStats(interval: Int) = record("startPingStats", interval)
    fun stopPingStats() = record("stopPingStats")
    fun sendDisconnectEvent() = record("disconnect")
    fun registerConsumingTransport(transport: TransportFacade) = record("registerConsumingTransport", transport)
    fun registerProducingTransport(transport: TransportFacade) = record("registerProducingTransport", transport)
    fun registerConsumer(consumer: ConsumerFacade) = record("registerConsumer", consumer)
    fun registerProducer(producer: ProducerFacade) = record("registerProducer", producer)
    fun registerConsumerListenerOnTransportClose(consumer: ConsumerFacade) =
        record("consumerTransportClosed", consumer)
    fun registerProducerListenerOnTransportClose(producer: ProducerFacade) =
        record("producerTransportClosed", producer)
    fun sendAudioToggleEvent(enabled: Boolean) = record("audioToggle", enabled)
    fun sendVideoToggleEvent(enabled: Boolean) = record("videoToggle", enabled)
    fun sendCallJoinBeginEvent(peerMetaData: PeerMetaData) = record("callJoinBegin", peerMetaData)

    companion object {
        private val service = CopyOnWriteArrayList<CallStatsEvent>()

        /** What the service received from every client of this process. */
        val received: List<CallStatsEvent> get() = service.toList()
    }
}
