/*
 * IController is the caller's surface: feature objects plus a lifecycle of init, joinRoom,
 * leaveRoom and release, the order Example.kt follows. IControllerContainer is the internal wiring
 * through which a controller reaches its siblings. HiveController, for instance, reaches the event
 * controller, the socket controller, the internal event emitter and sfuUtils through it. The
 * members declared var can be reassigned after construction, so a reference copied out of them may
 * go stale.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.chat.BaseChatController
import io.evbenor.core.controllers.polls.BasePollsController
import io.evbenor.core.controllers.stage.BaseStageController
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.feat.DyteChat
import io.evbenor.core.feat.DyteLiveStream
import io.evbenor.core.feat.DyteMeta
import io.evbenor.core.feat.DytePlugins
import io.evbenor.core.feat.DytePoll
import io.evbenor.core.feat.DyteRecording
import io.evbenor.core.feat.DyteStage
import io.evbenor.core.featureflag.FeatureFlagService
import io.evbenor.core.host.IHostController
import io.evbenor.core.media.IDyteSFUUtils
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.network.IApiClient
import io.evbenor.core.observability.IDyteTracer
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.plugins.PluginsController
import io.evbenor.core.socket.IRoomNodeSocketService
import io.evbenor.core.socket.ISocketMessageResponseParser
import io.evbenor.core.socket.socketservice.SockratesSocketService
import io.evbenor.core.waitingroom.BaseWaitlistController

/** What a caller does with a meeting, and the feature objects it reaches. */
interface IController {
    val recording: DyteRecording
    val meta: DyteMeta
    val plugins: DytePlugins
    val participants: DyteRoomParticipants
    val stage: DyteStage
    val liveStream: DyteLiveStream
    val chat: DyteChat
    val polls: DytePoll
    val self: DyteSelfParticipant

    /**
     * Both init forms report their outcome only through the callbacks, and either callback may be
     * null.
     */
    suspend fun init(
        dyteMeetingInfo: DyteMeetingInfo,
        onInitCompleted: (() -> Unit)?,
        onInitFailed: ((DyteError) -> Unit)?,
    )

    suspend fun init(
        dyteMeetingInfoV2: DyteMeetingInfoV2,
        onInitCompleted: (() -> Unit)?,
        onInitFailed: ((DyteError) -> Unit)?,
    )

    /**
     * Two join forms exist: one without callbacks, and one that reports success or a DyteError.
     */
    suspend fun joinRoom()

    suspend fun joinRoom(onRoomJoined: () -> Unit, onRoomJoinFailed: (DyteError) -> Unit)

    suspend fun leaveRoom()

    /**
     * release reports through nullable callbacks; Example.kt waits for the success callback before
     * releasing the next controller.
     */
    suspend fun release(onReleaseSuccess: (() -> Unit)?, onReleaseFailed: ((DyteError) -> Unit)?)
}

/** The controllers and services of a meeting, as its parts reach each other. */
interface IControllerContainer {
    val platformUtilsProvider: IDytePlatformUtilsProvider
    val tracer: IDyteTracer
    var chatController: BaseChatController
    val participantController: ParticipantController
    var pollsController: BasePollsController
    val metaController: IMetaController
    val selfController: SelfController
    val roomNodeController: IRoomNodeController
    val hostController: IHostController
    val apiClient: IApiClient
    val roomNodeSocketService: IRoomNodeSocketService
    val eventController: IEventController
    val socketMessageResponseParser: ISocketMessageResponseParser
    var recordingController: RecordingController
    val permissionController: IPermissionController
    val mediaSoupController: IMediaSoupController
    val liveStreamController: ILiveStreamController
    val waitlistController: BaseWaitlistController
    /**
     * HiveController casts this to DyteHive, and MediaSoupController casts it to
     * IDyteMediaSoupUtils, so the concrete class held here decides which media path runs.
     */
    val sfuUtils: IDyteSFUUtils
    var pluginsController: PluginsController
    var stageController: BaseStageController
    val internalEventEmitter: EventEmitter<InternalEvents>
    var sockratesSocketService: SockratesSocketService
    val socketController: SocketController
    val featureFlagService: FeatureFlagService
}
