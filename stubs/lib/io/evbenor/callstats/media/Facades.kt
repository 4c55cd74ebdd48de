// Stand-in for the call-statistics service client's media wrappers: a producer, consumer or
// transport with its self-media flag.
package io.evbenor.callstats.media

import io.evbenor.media.Consumer
import io.evbenor.media.Producer
import io.evbenor.media.Transport

data class ConsumerFacade(val isSelfMedia: Boolean, val consumer: Consumer)

data class ProducerFacade(val isSelfMedia: Boolean, val producer: Producer)

data class TransportFacade(val isSelfMedia: Boolean, val transport: Transport)
