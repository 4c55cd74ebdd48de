package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.core.controllers.Controller
import io.evbenor.core.hive.DefaultHiveSFUSocketHandler
import io.evbenor.core.models.DyteRoomParticipants
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/** The media of a hive meeting, through the hive media server. */
class DyteHive(
    participants: DyteRoomParticipants,
    controller: Controller,
    sfuSocketHandler: DefaultHiveSFUSocketHandler,
    callStats: CallStats,
) : IDyteSFUUtils {
    internal val serialScope = CoroutineScope(Dispatchers.Default.limitedParallelism(1))

    override suspend fun leaveCall(): Unit = TODO("Hive meetings: init, join, self media, leave")

    override suspend fun muteSelfAudio(): Boolean = TODO("Hive meetings: init, join, self media, leave")

    override suspend fun unmuteSelfAudio(): Boolean = TODO("Hive meetings: init, join, self media, leave")

    override suspend fun muteSelfVideo(): Boolean = TODO("Hive meetings: init, join, self media, leave")

    override suspend fun unmuteSelfVideo(): Boolean = TODO("Hive meetings: init, join, self media, leave")

    override suspend fun startShareScreen(): Unit = TODO("Hive meetings: init, join, self media, leave")

    override suspend fun stopShareScreen(reason: String?): Boolean =
        TODO("Hive meetings: init, join, self media, leave")
}
