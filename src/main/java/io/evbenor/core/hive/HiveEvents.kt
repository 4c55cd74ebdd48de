/*
 * Maps each hive request or event to the integer id the socket service carries; these ids are the
 * wire contract.
 */
package io.evbenor.core.hive

/** Socket-service event ids of hive meetings. */
object HiveEvents {
    enum class Node(val id: Int) { JOIN_ROOM(100) }

    enum class Sfu(val id: Int) {
        PRODUCE(110),
        PAUSE_PRODUCER(111),
        RESUME_PRODUCER(112),
        CLOSE_PRODUCER(113),
        PRODUCER_DISCONNECTED(114),
    }
}
