package io.evbenor.core.network.info

import kotlinx.serialization.Serializable

/** The room-node answer of the REST API: the meeting's media room type, title and room-node socket URL. */
@Serializable
data class RoomNodeData(val useHive: Boolean, val title: String, val socketUrl: String)
