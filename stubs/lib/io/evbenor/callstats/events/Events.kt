// Stand-in for the call-statistics service client's events: the device and peer data of the
// call-join event.
package io.evbenor.callstats.events

data class DeviceInfo(
    val microphoneAvailable: Boolean,
    val osName: String,
    val osVersion: String,
    val memoryInMB: Int,
    val rating: Int?,
)

data class PeerMetaData(
    val appData: Map<String, Any?>,
    val deviceInfo: DeviceInfo,
    val displayName: String,
    val imdata: Any?,
    val localId: String,
    val peerId: String,
    val id: String?,
    val roomName: String,
    val roomUuid: String,
    val appStats: Map<String, Any?>,
    val urls: List<String>?,
    val viewType: String,
    val packageName: String,
    val sdkVersion: String,
)
