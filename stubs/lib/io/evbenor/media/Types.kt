// Stand-in for the mediasoup client library's transport parameters: ICE and DTLS values as the
// server sends them, and the events a transport emits.
package io.evbenor.media

class EmitData(val name: String, val data: Map<String, Any?>?)

enum class DtlsRole(private val v: String) {
    Auto("auto"), Client("client"), Server("server");

    companion object {
        fun fromString(s: String): DtlsRole = entries.first { it.v == s.lowercase() }
        fun value(role: DtlsRole): String = role.v
    }
}

class DtlsFingerprint(val algorithm: String, val value: String)

class DtlsParameters(val role: DtlsRole, val fingerprints: List<DtlsFingerprint>)

class IceParameters(val usernameFragment: String, val password: String, val iceLite: Boolean)

enum class Protocol(private val v: String) {
    Udp("udp"), Tcp("tcp");

    companion object {
        fun fromString(s: String): Protocol = entries.first { it.v == s.lowercase() }
    }
}

enum class IceCandidateType(private val v: String) {
    Host("host"), Srflx("srflx"), Prflx("prflx"), Relay("relay");

    companion object {
        fun fromString(s: String): IceCandidateType = entries.first { it.v == s.lowercase() }
    }
}

enum class TcpType(private val v: String) {
    Active("active"), Passive("passive"), So("so");

    companion object {
        fun fromString(s: String): TcpType = entries.first { it.v == s.lowercase() }
    }
}

/** `priority` is a Number so that the server model may hold it as an Int or a Long. */
class IceCandidate(
    val foundation: String?,
    val ip: String,
    val port: Int,
    val priority: Number,
    val protocol: Protocol,
    val type: IceCandidateType,
    val tcpType: TcpType?,
    val transport: String,
)
