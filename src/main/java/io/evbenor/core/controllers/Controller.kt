/*
 * Builds, wires and tears down every subsystem of one meeting session behind a single controller
 * object. Either `init` overload takes a mutex, then `initInternal` creates the meta controller,
 * API client, participant info, feature flags and call stats, and hands off to `doInit`. `doInit`
 * uses the room-node data to choose between the hive and media-soup stacks, creates the sockets,
 * builds either the chat-only or the audio/video graph of controllers, connects the sockets and
 * marks init complete. `joinRoom` suspends until the socket-service connection reports Connected,
 * and `leaveRoom` and `release` undo the setup and clear the completion flag. Most fields are
 * `lateinit` and are assigned only during init, and the chat path leaves several of them
 * unassigned, so the call order init, then join, then leave or release must hold.
 */
package io.evbenor.core.controllers

import defaults.BuildKonfig

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.events.DeviceInfo
import io.evbenor.callstats.events.PeerMetaData
import io.evbenor.callstats.models.Environment
import io.evbenor.callstats.platform.PlatformInfo
import io.evbenor.core.ControllerScopeProvider
import io.evbenor.core.DyteError
import io.evbenor.core.MeetingErrorCodes
import io.evbenor.core.Result
import io.evbenor.core.chat.BaseChatController
import io.evbenor.core.chat.DyteChatFactory
import io.evbenor.core.chat.channel.ChatChannelController
import io.evbenor.core.controllers.polls.BasePollsController
import io.evbenor.core.controllers.polls.PollsRoomNodeController
import io.evbenor.core.controllers.polls.PollsSocketServiceController
import io.evbenor.core.controllers.stage.BaseStageController
import io.evbenor.core.controllers.stage.StageRoomNodeController
import io.evbenor.core.controllers.stage.StageSocketServiceController
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.EventMulticaster
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.feat.DyteChat
import io.evbenor.core.feat.DyteLiveStream
import io.evbenor.core.feat.DyteMeta
import io.evbenor.core.feat.DytePlugins
import io.evbenor.core.feat.DytePoll
import io.evbenor.core.feat.DyteRecording
import io.evbenor.core.feat.DyteStage
import io.evbenor.core.featureflag.FeatureFlagService
import io.evbenor.core.featureflag.FlagsmithService
import io.evbenor.core.hive.DefaultHiveNodeSocketHandler
import io.evbenor.core.hive.DefaultHiveSFUSocketHandler
import io.evbenor.core.hive.HiveNodeSocketHandler
import io.evbenor.core.host.HostRoomNodeController
import io.evbenor.core.host.HostSocketServiceController
import io.evbenor.core.host.IHostController
import io.evbenor.core.listeners.DyteChatChannelEventsListener
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.listeners.DytePluginEventsListener
import io.evbenor.core.listeners.DytePollEventsListener
import io.evbenor.core.listeners.DyteRecordingEventsListener
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.listeners.DyteStageEventListener
import io.evbenor.core.listeners.DyteWaitlistEventsListener
import io.evbenor.core.media.DyteCallStatsObserver
import io.evbenor.core.media.DyteHive
import io.evbenor.core.media.DyteMediaSoup
import io.evbenor.core.media.getUserMedia
import io.evbenor.core.media.IDyteCommonMediaUtils
import io.evbenor.core.media.IDyteSFUUtils
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.core.models.DyteMeetingState
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.network.ApiClient
import io.evbenor.core.network.ApiClientException
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.network.IApiClient
import io.evbenor.core.network.info.DyteMediaRoomType
import io.evbenor.core.network.info.HostPermissions
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.network.info.PluginPermissions
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.observability.DyteTracer
import io.evbenor.core.observability.IDyteTracer
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.plugins.PluginChatSender
import io.evbenor.core.plugins.PluginsController
import io.evbenor.core.plugins.factory.DytePluginsFactory
import io.evbenor.core.room.RoomSocketHandler
import io.evbenor.core.room.SocketServiceRoomSocketHandler
import io.evbenor.core.socket.IRoomNodeSocketService
import io.evbenor.core.socket.ISocketMessageResponseParser
import io.evbenor.core.socket.RoomNodeSocketService
import io.evbenor.core.socket.SocketMessageResponseParser
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import io.evbenor.core.socket.socketservice.SocketServiceConnectionStateListener
import io.evbenor.core.socket.socketservice.SockratesSocketService
import io.evbenor.core.spotlight.HiveSpotlightController
import io.evbenor.core.spotlight.RoomNodeSpotlightController
import io.evbenor.core.utils.PeerIdGenerator
import io.evbenor.core.waitingroom.BaseWaitlistController
import io.evbenor.core.waitingroom.hive.DefaultWaitlistHostSocketHandler
import io.evbenor.core.waitingroom.hive.HiveWaitlistController
import io.evbenor.core.waitingroom.hive.HiveWaitlistSubscription
import io.evbenor.core.waitingroom.hive.WaitlistHostSocketHandler
import io.evbenor.core.waitingroom.roomnode.RoomNodeWaitlistController
import io.evbenor.sockrates.client.WebSocketConnectionState

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Central container that owns every feature controller for one meeting. Several of its fields are
 * `lateinit`, so reading one before init has assigned it throws
 * `UninitializedPropertyAccessException`.
 */
class Controller(
    private val _platformUtilsProvider: IDytePlatformUtilsProvider,
) : ControllerScopeProvider(),
    IController, IControllerContainer {
    /**
     * Replaced with a fresh tracer on each pass through `initInternal`. The public `tracer` getter
     * throws until the first pass has run.
     */
    private lateinit var _tracer: DyteTracer

    override val platformUtilsProvider
        get() = _platformUtilsProvider

    override val tracer: IDyteTracer
        get() = _tracer
    /**
     * Set in `doInit` from the room-node response. Every later choice between the socket-service
     * or hive variant and the room-node or media-soup variant reads this flag.
     */
    internal var useHive: Boolean = false
    /**
     * Holds listeners registered before init. `initChatModule` copies them into the chat
     * controller and then replaces this field with that controller, so listeners added later go
     * straight to it. The other `EventEmitter` fields below follow the same hand-off.
     */
    var chatEventListeners = EventEmitter<DyteChatEventsListener>()
    override lateinit var chatController: BaseChatController
    var participantEventListener = EventEmitter<DyteParticipantEventsListener>()
    private lateinit var _participantController: ParticipantController
    override val participantController: ParticipantController
        get() = _participantController

    /**
     * Replaced by `pollsController` after the copy in `initVideoAudioMeeting`. Chat meetings never
     * assign it, so on that path it keeps its pre-init listeners.
     */
    var pollsEventListener = EventEmitter<DytePollEventsListener>()
    override lateinit var pollsController: BasePollsController
    private lateinit var _metaController: MetaController
    override val metaController: MetaController
        get() = _metaController
    /**
     * Handed off to the `SelfController` on both the audio/video path and the chat path.
     */
    var selfEventListeners = EventEmitter<DyteSelfEventsListener>()
    private lateinit var _selfController: SelfController
    override val selfController: SelfController
        get() = _selfController

    private lateinit var _roomNodeController: IRoomNodeController
    override val roomNodeController: IRoomNodeController
        get() = _roomNodeController

    private lateinit var _hostController: IHostController
    override val hostController: IHostController
        get() = _hostController
    private lateinit var _apiClient: ApiClient
    override val apiClient: IApiClient
        get() = _apiClient

    private lateinit var _roomNodeSocketService: RoomNodeSocketService
    override val roomNodeSocketService: IRoomNodeSocketService
        get() = _roomNodeSocketService

    /**
     * Created eagerly with this container, so `triggerEvent` works even on init failure paths that
     * run before any other controller exists.
     */
    private val _eventController = EventController(this)
    override val eventController: IEventController
        get() = _eventController

    private lateinit var _socketMessageResponseParser: SocketMessageResponseParser
    override val socketMessageResponseParser: ISocketMessageResponseParser
        get() = _socketMessageResponseParser
    /**
     * Handed off to `recordingController` inside the `apply` that builds `recording`, which runs
     * only for audio/video meetings.
     */
    var recordingEventListeners = EventEmitter<DyteRecordingEventsListener>()
    override lateinit var recordingController: RecordingController
    private lateinit var _permissionController: PermissionController
    override val permissionController: IPermissionController
        get() = _permissionController

    private lateinit var _mediaSoupController: MediaSoupController
    override val mediaSoupController: IMediaSoupController
        get() = _mediaSoupController

    private lateinit var _liveStreamController: LiveStreamController
    override val liveStreamController: ILiveStreamController
        get() = _liveStreamController

    /**
     * Handed off to whichever waitlist controller `createWaitlistController` returns, on both
     * meeting paths.
     */
    var waitlistEventsListener = EventEmitter<DyteWaitlistEventsListener>()

    private lateinit var _waitlistController: BaseWaitlistController
    override val waitlistController: BaseWaitlistController
        get() = _waitlistController

    /**
     * Assigned only in `initVideoAudioMeeting` as either `DyteHive` or `DyteMediaSoup`. The
     * non-chat branches of `leaveRoom` and `release` call `leaveCall` on it.
     */
    internal lateinit var _sfuUtils: IDyteSFUUtils
    override val sfuUtils: IDyteSFUUtils
        get() = _sfuUtils

    /**
     * Replaced by `pluginsController` after `initPluginsFeature` returns. Chat meetings never
     * build plugins.
     */
    var pluginsEventsListener = EventEmitter<DytePluginEventsListener>()
    override lateinit var pluginsController: PluginsController
    /**
     * Replaced by `stageController` inside `initStageFeature`, which runs only for audio/video
     * meetings.
     */
    var stageEventListeners = EventEmitter<DyteStageEventListener>()
    override lateinit var stageController: BaseStageController

    /**
     * Recording, plugins, stage, live-stream and poll wrappers are assigned only on the
     * audio/video path. Only `meta`, `chat` and `participants` are set for chat meetings.
     */
    override lateinit var recording: DyteRecording
        private set
    private lateinit var poll: DytePoll
    override lateinit var meta: DyteMeta
        private set
    override lateinit var plugins: DytePlugins
        private set

    /**
     * Built from the participant, host and waitlist controllers once all three exist, on both
     * meeting paths.
     */
    private lateinit var _participants: DyteRoomParticipants
    override val participants: DyteRoomParticipants
        get() = _participants

    private lateinit var _stage: DyteStage
    override val stage: DyteStage
        get() = _stage

    override lateinit var liveStream: DyteLiveStream
        private set
    override lateinit var chat: DyteChat
        private set

    /**
     * Disposed at the start of each `initInternal` pass and again during leave and release.
     * Controllers register on it while the session is being built.
     */
    private val _internalEventsEmitter: EventEmitter<InternalEvents> = EventEmitter()
    override val internalEventEmitter: EventEmitter<InternalEvents>
        get() = _internalEventsEmitter

    /**
     * Created in `doInit` for both hive and non-hive meetings, and connected only after the
     * controller graph is built.
     */
    override lateinit var sockratesSocketService: SockratesSocketService
    /**
     * Starts as Connecting. `joinRoomInternal` suspends on this flow until it holds
     * `WebSocketConnectionState.Connected`.
     */
    internal val sockratesSocketServiceConnectionState =
        MutableStateFlow<WebSocketConnectionState>(WebSocketConnectionState.Connecting)

    /**
     * Created eagerly with this container. It is configured later by
     * `socketController.init(useHive)` in `doInit`.
     */
    override val socketController: SocketController = SocketController(this)

    companion object {
        private fun getBaseDomain(meetingInfoBaseUrl: String): String {
            if (meetingInfoBaseUrl.endsWith("v2") || meetingInfoBaseUrl.endsWith("v1")) {
                return "evbenor.io"
            }
            return meetingInfoBaseUrl
        }

        // Flagsmith environment key
        private const val FEATURE_FLAG_KEY = "YOUR_FLAGSMITH_ENVIRONMENT_KEY"
    }

    /**
     * Assigned in `initInternal` before `doInit` runs. The non-hive branches that choose between
     * socket-service and room-node transports for polls, chat and plugins read it.
     */
    override lateinit var featureFlagService: FeatureFlagService
        private set

    // CallStats
    private lateinit var callStatsClient: CallStats

    /**
     * Reads the `lateinit` poll, which only `initVideoAudioMeeting` assigns.
     */
    override val polls: DytePoll
        get() = this.poll

    /**
     * Delegates to the self controller, so it is usable only once one of the init paths has built
     * that controller.
     */
    override val self: DyteSelfParticipant
        get() = selfController.self

    /**
     * Serialises both `init` overloads, so two concurrent calls cannot build two controller graphs
     * at once.
     */
    private val initLock = Mutex()
    /**
     * Atomic backing for `initCompleted`. Success at the end of `doInit` sets it to true, and
     * `leaveRoom` and a successful `release` set it back to false.
     */
    private val initCompletedFlag = atomic(false)
    private var initCompleted: Boolean
        get() = initCompletedFlag.value
        set(value) {
            initCompletedFlag.value = value
        }

    /**
     * Null until `initChatMeeting` creates it. `initChatModule` passes it to the chat factory
     * either way, and the chat teardown paths dispose it only when it is non-null.
     */
    internal var chatChannelEventListeners: EventEmitter<DyteChatChannelEventsListener>? = null
    /**
     * Set by `initChatModule` from the factory result. `joinChatRoom` throws "Chat meeting not
     * initialised" when it is still null.
     */
    private var chatChannelController: ChatChannelController? = null

    /**
     * Converts the v1 meeting info into the internal `MeetingInfo` and runs setup under the lock.
     * The early `return` leaves `withLock` through its `finally` block, which releases the mutex,
     * so a call made after a successful init does nothing.
     */
    override suspend fun init(
        dyteMeetingInfo: DyteMeetingInfo,
        onInitCompleted: (() -> Unit)?,
        onInitFailed: ((DyteError) -> Unit)?,
    ) {
        initLock.withLock {
            if (initCompleted) return

            val meetingInfo =
                MeetingInfo(
                    dyteMeetingInfo.authToken,
                    MeetingConfig(
                        dyteMeetingInfo.enableAudio,
                        dyteMeetingInfo.enableVideo,
                    ),
                    dyteMeetingInfo.baseUrl,
                )
            // Only this v1 overload assigns `roomName`; the v2 overload below does not set it.
            meetingInfo.roomName = dyteMeetingInfo.roomName

            initInternal(meetingInfo, onInitCompleted, onInitFailed)
        }
    }

    /**
     * Same lock and completion guard as the v1 overload, building `MeetingInfo` from the v2
     * fields.
     */
    override suspend fun init(
        dyteMeetingInfoV2: DyteMeetingInfoV2,
        onInitCompleted: (() -> Unit)?,
        onInitFailed: ((DyteError) -> Unit)?,
    ) {
        initLock.withLock {
            if (initCompleted) return

            val meetingInfo =
                MeetingInfo(
                    dyteMeetingInfoV2.authToken,
                    MeetingConfig(
                        dyteMeetingInfoV2.enableAudio,
                        dyteMeetingInfoV2.enableVideo,
                    ),
                    dyteMeetingInfoV2.baseUrl,
                )

            initInternal(meetingInfo, onInitCompleted, onInitFailed)
        }
    }

    /**
     * Runs the first half of setup in a fixed order: meta, base domain, API client, participant
     * info, feature flags, call stats, platform, logger and permissions, then `doInit`. Each known
     * failure triggers `OnMeetingRoomInitFailed`, posts the failure callback on `MainScope` and
     * returns. The outer catch turns any other exception into an unknown-error report.
     */
    private suspend fun initInternal(
        meetingInfo: MeetingInfo,
        onMeetingInitialized: (() -> Unit)? = null,
        onMeetingInitFailed: ((DyteError) -> Unit)? = null,
    ) {
        try {
            DyteLogger.info("Controller.init")
            // Disposes the internal emitter before any controller of this pass registers on it.
            internalEventEmitter.dispose()
            _tracer = DyteTracer()

            tracer.startTrace("init")
            _eventController.triggerEvent(DyteEventType.OnMeetingRoomInitStarted)

            try {
                // Any exception from constructing or initialising the meta controller is reported
                // as "Invalid auth token", whatever its actual cause.
                _metaController = MetaController(meetingInfo, this@Controller, PeerIdGenerator(), serialScope)
                metaController.init()
            } catch (e: Exception) {
                e.printStackTrace()
                DyteLogger.error("Controller::meta_init::failed", e)
                eventController.triggerEvent(
                    DyteEventType.OnMeetingRoomInitFailed(
                        IllegalArgumentException("Invalid auth token"),
                    ),
                )
                MainScope().launch {
                    onMeetingInitFailed?.let { MeetingInitFailedNotifier(it)() }
                }
                return
            }
            // Set only after the meta controller exists, because the meeting state is held on that
            // controller.
            metaController.meetingState = DyteMeetingState.InitStarted

            // Example: a base URL ending in "v2" becomes the fixed domain, and that domain also
            // selects the production call-stats environment further down.
            val baseDomain = getBaseDomain(meetingInfo.baseUrl)

            if (baseDomain.isBlank()) {
                DyteLogger.error("Controller::invalid base domain:: $baseDomain")
                eventController.triggerEvent(
                    DyteEventType.OnMeetingRoomInitFailed(
                        IllegalArgumentException("Invalid base url"),
                    ),
                )
                MainScope().launch {
                    onMeetingInitFailed?.let { MeetingInitFailedNotifier(it)() }
                }
                return
            }

            // Every value except the domain is read from the meta controller, so this must follow
            // `metaController.init()`.
            _apiClient =
                ApiClient(
                    baseDomain,
                    metaController.authToken,
                    metaController.peerId,
                    metaController.roomName,
                    metaController.meetingId,
                    metaController.orgId,
                    metaController.isV2AuthToken(),
                )

            // On success, the preset's UI design token is stored on the meta controller before the
            // info is used anywhere else.
            val participantInfo =
                try {
                    apiClient.getParticipantInfo().also {
                        metaController.setDesignToken(
                            it.presetInfo.ui,
                        )
                    }
                } catch (e: ApiClientException) {
                    DyteLogger.error("Controller::init::Failed to get ParticipantInfo ${e.message}", e)
                    // A 401 maps to `Unauthorised_Participant`. Any other status, such as 500,
                    // maps to the `Meeting_Init_Failed` code carrying the exception message. The
                    // first element of the pair goes to the event and the second to the callback.
                    val errTuple =
                        if (e.httpStatusCode == 401) {
                            Pair(
                                Exception("Unauthorised participant. Please check the auth-token."),
                                DyteError(MeetingErrorCodes.Unauthorised_Participant),
                            )
                        } else {
                            Pair(
                                Exception(e.message, e.cause),
                                DyteError(MeetingErrorCodes.Meeting_Init_Failed.code, e.message),
                            )
                        }

                    eventController.triggerEvent(
                        DyteEventType.OnMeetingRoomInitFailed(
                            errTuple.first,
                        ),
                    )
                    MainScope().launch {
                        reportParticipantInfoApiError(onMeetingInitFailed, errTuple)
                    }
                    return
                } catch (e: Exception) {
                    DyteLogger.error("Controller::init::Failed to get ParticipantInfo ${e.message}", e)
                    eventController.triggerEvent(
                        DyteEventType.OnMeetingRoomInitFailed(
                            e,
                        ),
                    )
                    MainScope().launch {
                        reportParticipantInfoFailure(onMeetingInitFailed)
                    }
                    return
                }

            DyteLogger.debug("Controller::init::preset::${participantInfo.presetInfo}")
            // Sets the organisation and room context on the logger, which its later log lines can
            // use.
            DyteLogger.setPostInitInfo(participantInfo.organizationId, metaController.roomName)
            metaController.setParticipantInfo(participantInfo)

            // Shares the API client's underlying client with the feature-flag service.
            featureFlagService = FlagsmithService(FEATURE_FLAG_KEY, _apiClient.client)

            // initialize feature-flag-service
            val featureFlagEntity = "PEER"
            // Produces "<entity>_<peerId>"; for example, peer "p1" gives "PEER_p1".
            val identifier = getFeatureFlagIdentifier(featureFlagEntity, metaController.peerId)
            val peerAttributes =
                getFeatureFlagUserAttributes(
                    featureFlagEntity,
                    participantInfo,
                    metaController,
                )
            // Flags are initialised with the peer's identity before `doInit` reads any config
            // value.
            featureFlagService.initializeWithUserContext(identifier, peerAttributes)

            // The environment is chosen from the resolved base domain (see
            // `initialiseCallStatsClient`).
            callStatsClient = initialiseCallStatsClient(baseDomain)
            // The platform provider and the logger both receive this container only after the API
            // client, meta data and feature flags exist.
            _platformUtilsProvider.init(this)
            DyteLogger.init(this)

            // Created before `doInit`, because `askDevicePermissions` and both `SelfController`
            // constructors use `_permissionController`.
            _permissionController = getPermissionController(this)
            // `doInit` catches its own exceptions and reports its own failures, so the trace end
            // and the completion log below run whether or not setup succeeded.
            doInit(baseDomain, participantInfo, onMeetingInitialized, onMeetingInitFailed)
            tracer.endTrace("init")
            DyteLogger.info("Controller.init completed")
        } catch (e: Exception) {
            DyteLogger.error("Controller::init::failed", e)
            eventController.triggerEvent(
                DyteEventType.OnMeetingRoomInitFailed(
                    e,
                ),
            )
            MainScope().launch {
                reportInitUnknownError(onMeetingInitFailed)
            }
        }
    }

    /**
     * Builds the permission controller and runs its `init` before handing it back.
     */
    private fun getPermissionController(parent: Controller): PermissionController {
        val controller = PermissionController(parent)
        controller.init()

        return controller
    }

    /**
     * Asks for OS permissions only when the meeting config enables audio or video. The denial
     * callback is empty, so a denial shows up only later through `isPermissionGranted` when the
     * initial media flags are computed.
     */
    private suspend fun askDevicePermissions(meetingConfig: MeetingConfig) {
        val hasAudio = meetingConfig.enableAudio
        val hasVideo = meetingConfig.enableVideo

        if (hasAudio || hasVideo) {
            permissionController.askPermissions(
                hasAudio = hasAudio,
                hasVideo = hasVideo,
                onPermissionsGranted = {
                    logPermissionsGranted()
                },
                onPermissionsDenied = {
                },
            )
        }
    }

    /**
     * Second half of setup. It fetches room-node data, picks hive or media soup, creates the
     * sockets, builds the controller graph for the meeting type, connects and marks init complete.
     * Failures are reported through events and `onInitFailed` and never rethrown.
     */
    private suspend fun doInit(
        baseUrl: String,
        participantInfo: ParticipantInfo,
        onInitCompleted: (() -> Unit)? = null,
        onInitFailed: ((DyteError) -> Unit)? = null,
    ) {
        try {
            // Crash listening starts before any network call in this phase.
            platformUtilsProvider.platformUtils.listenForCrashes()

            val roomNodeData =
                try {
                    apiClient.getRoomNodeData()
                } catch (e: ApiClientException) {
                    DyteLogger.error("Controller::init::Failed to get room-node data ${e.message}", e)
                    // A 403 means the meeting is inactive and maps to `Inactive_Meeting`. Any
                    // other status maps to the `Meeting_Init_Failed` code with the exception
                    // message.
                    val errTuple =
                        if (e.httpStatusCode == 403) {
                            Pair(
                                Exception("Meeting is INACTIVE, cannot join."),
                                DyteError(MeetingErrorCodes.Inactive_Meeting),
                            )
                        } else {
                            Pair(
                                Exception(e.message, e.cause),
                                DyteError(MeetingErrorCodes.Meeting_Init_Failed.code, e.message),
                            )
                        }

                    eventController.triggerEvent(
                        DyteEventType.OnMeetingRoomInitFailed(
                            errTuple.first,
                        ),
                    )
                    MainScope().launch {
                        reportRoomNodeDataApiError(onInitFailed, errTuple)
                    }
                    return
                } catch (e: Exception) {
                    DyteLogger.error("Controller::init::Failed to get room-node data ${e.message}", e)
                    eventController.triggerEvent(
                        DyteEventType.OnMeetingRoomInitFailed(
                            e,
                        ),
                    )
                    MainScope().launch {
                        reportRoomNodeDataFailure(onInitFailed)
                    }
                    return
                }

            // Example: `useHive` true gives HIVE, otherwise MEDIA_SOUP. The type is stored on the
            // preset permissions, on this container and on the meta controller.
            val mediaRoomType =
                if (roomNodeData.useHive) DyteMediaRoomType.HIVE else DyteMediaRoomType.MEDIA_SOUP
            participantInfo.presetInfo.permissions.setMediaRoomType(mediaRoomType)
            useHive = roomNodeData.useHive
            DyteLogger.info("Controller:: init: mediaRoomType ${participantInfo.presetInfo.permissions.getMediaRoomType()}")
            metaController.setIsHive(useHive)
            metaController.setMeetingTitle(roomNodeData.title)
            // The room-node socket object is created for both modes, even though it is only
            // connected for non-hive meetings.
            _roomNodeSocketService = RoomNodeSocketService(this)
            _socketMessageResponseParser =
                SocketMessageResponseParser()

            // The socket-service client is built for every meeting type from the peer ID, room
            // name, auth token and hive flag.
            sockratesSocketService =
                SockratesSocketService(
                    baseUrl,
                    metaController.peerId,
                    metaController.roomName,
                    metaController.authToken,
                    useHive,
                )

            // Configures the socket controller before any feature controller is built.
            socketController.init(useHive)

            // Chat meetings build a reduced graph with no media, stage, recording, polls or
            // plugins; every other meeting type builds the full graph.
            if (metaController.meetingType == DyteMeetingType.CHAT) {
                initChatMeeting(useHive, featureFlagService, participantInfo)
            } else {
                initVideoAudioMeeting(participantInfo)
            }

            // The spotlight implementation follows the same hive or room-node split as the other
            // controllers.
            metaController.setSpotlightController(
                if (useHive) {
                    HiveSpotlightController(this, this.serialScope)
                } else {
                    RoomNodeSpotlightController(this, this.serialScope)
                },
            )

            // connect sockets
            if (!useHive) {
                // Hive meetings never connect the room-node socket; they use only the socket
                // service.
                DyteLogger.debug("Controller::not a hive meeting, connecting to room-node socket")
                _roomNodeSocketService.init(roomNodeData)
                _roomNodeSocketService.connect()
            }
            // The relay is registered before `connect()` so it sees the state changes that this
            // connect produces.
            sockratesSocketService.addConnectionStateListener(
                SocketServiceConnectionStateRelay(this),
            )
            sockratesSocketService.connect()

            // Success sequence: meta update, self update, meeting state, completion flag,
            // completed event, then the callback on `MainScope`. The flag is set before the
            // callback, so a re-entrant `init` called from it returns immediately.
            eventController.triggerEvent(DyteEventType.OnMetaUpdate)
            selfController.emitEvent { sendSelfUpdate(this@Controller, this) }
            metaController.meetingState = DyteMeetingState.InitCompleted
            initCompleted = true
            eventController.triggerEvent(DyteEventType.OnMeetingRoomInitCompleted)
            MainScope().launch {
                reportInitCompleted(onInitCompleted)
            }
        } catch (e: Exception) {
            // Any exception while building the graph leaves the meeting in `InitFailed`.
            // `initCompleted` stays false, so a later `init` runs the whole sequence again.
            metaController.meetingState = DyteMeetingState.InitFailed
            e.printStackTrace()
            eventController.triggerEvent(
                DyteEventType.OnMeetingRoomInitFailed(
                    e,
                ),
            )
            DyteLogger.error("Controller::init::error", e)
            MainScope().launch {
                reportSetupUnknownError(onInitFailed)
            }
        }
    }

    /**
     * Builds the audio/video graph in dependency order. Host needs the room-node controller,
     * participant and self need host, chat and waitlist need the self participant, plugins need
     * chat and participants, and SFU utils need participants. The media flags and the Main-thread
     * hooks come last.
     */
    private suspend fun initVideoAudioMeeting(participantInfo: ParticipantInfo) {
        // Permissions are requested before any controller exists; the grant state is read again at
        // the initial media step.
        askDevicePermissions(metaController.meetingConfig)
        val roomSocketHandler = SocketServiceRoomSocketHandler(sockratesSocketService)

        // Hive forces "socket-service". Otherwise the remote config value decides, and any value
        // other than "socket-service" selects the room-node polls controller.
        val pollSocketServerType =
            if (useHive) {
                "socket-service"
            } else {
                featureFlagService.getConfigValue("poll_socket_server")
            }

        pollsController =
            if (pollSocketServerType == "socket-service") {
                PollsSocketServiceController(
                    participantInfo.presetInfo.permissions.polls,
                    sockratesSocketService,
                )
            } else {
                PollsRoomNodeController(
                    participantInfo.presetInfo.permissions.polls,
                    roomNodeSocketService,
                )
            }
        // Copies the pre-init poll listeners into the new controller, then replaces the field so
        // new listeners register on the controller.
        pollsController.copy(pollsEventListener)
        pollsEventListener = pollsController

        _mediaSoupController = MediaSoupController(this)

        // Hive meetings get a `HiveController` driven by a hive-node socket handler over the
        // socket service. Other meetings get a `RoomNodeController` that needs the platform media
        // utils as `IDyteCommonMediaUtils`. Both register on the internal emitter.
        _roomNodeController =
            if (useHive) {
                val hiveNodeSocketHandler: HiveNodeSocketHandler =
                    DefaultHiveNodeSocketHandler(
                        sockratesSocketService,
                        BaseApiService.json,
                        metaController,
                        apiClient,
                    )
                HiveController(
                    this,
                    hiveNodeSocketHandler,
                    BaseApiService.json,
                    sockratesSocketService,
                    roomSocketHandler,
                ).apply {
                    internalEventEmitter.addListener(this)
                }
            } else {
                RoomNodeController(
                    this,
                    platformUtilsProvider.mediaUtils as IDyteCommonMediaUtils,
                ).apply {
                    internalEventEmitter.addListener(this)
                }
            }

        // Must follow `_roomNodeController`, because the hive branch of `createHostController`
        // casts `roomNodeController` to `HiveController`.
        _hostController =
            createHostController(
                useHive,
                sockratesSocketService,
                roomNodeSocketService,
                participantInfo.presetInfo.permissions.host,
                roomSocketHandler,
            )

        // Receives the host and room-node controllers built above and registers on the internal
        // emitter.
        _participantController =
            ParticipantController(
                _mediaSoupController,
                useHive,
                participantInfo,
                platformUtilsProvider.videoUtils,
                _roomNodeSocketService,
                hostController,
                roomNodeController,
                serialScope,
                _eventController,
                metaController.meetingType,
                _roomSocketHandler = roomSocketHandler,
                _baseEventMulticaster = EventMulticaster(),
            ).apply {
                internalEventEmitter.addListener(this)
            }
        _participantController.copy(participantEventListener)
        participantEventListener = _participantController

        // Receives the participant, host, meta and socket collaborators built above.
        // `getUserMedia()` provides its screen-share media argument.
        _selfController =
            SelfController(
                _permissionController,
                internalEventEmitter,
                metaController.peerId,
                useHive,
                _mediaSoupController,
                _roomNodeSocketService,
                platformUtilsProvider.mediaUtils,
                participantInfo,
                _participantController,
                metaController,
                hostController,
                sockratesSocketService,
                serialScope,
                platformUtilsProvider.videoUtils,
                _eventController,
                tracer,
                getUserMedia(),
            ).apply {
                internalEventEmitter.addListener(this)
            }
        _selfController.copy(selfEventListeners)
        selfEventListeners = _selfController

        // Links the self participant into the participant controller before chat and waitlist read
        // `selfParticipant`.
        _participantController.setSelfParticipant(selfController.selfParticipant)
        // Also assigns `chatController`, which `initPluginsFeature` later needs as the plugin chat
        // sender.
        chat = initChatModule(useHive, featureFlagService, participantInfo)

        // Must follow the self, participant and host controllers, which the waitlist constructors
        // take.
        _waitlistController =
            createWaitlistController(useHive)
        _waitlistController.copy(waitlistEventsListener)
        waitlistEventsListener = _waitlistController

        // The waitlist controller is linked to participants and then subscribed to internal
        // events.
        participantController.setWaitlistController(_waitlistController)
        internalEventEmitter.addListener(_waitlistController)

        _liveStreamController =
            LiveStreamController(
                this,
                sockratesSocketService,
            )

        // Groups the participant, host and waitlist controllers into the public participants
        // object.
        _participants = DyteRoomParticipants(_participantController, _hostController, _waitlistController)

        (roomNodeController as? HiveController)
            ?.takeIf { useHive }
            ?.setData(_participants)

        // The recording wrapper is built first, then its controller takes over the recording
        // listeners.
        recording =
            initialiseRecording(
                useHive,
                _apiClient,
                participantInfo.presetInfo.permissions.canRecord(),
            ).apply {
                recordingController = this.getRecordingController()
                recordingController.copy(recordingEventListeners)
                recordingEventListeners = recordingController
            }

        poll = DytePoll(pollsController)
        meta = DyteMeta(_metaController)
        // Needs `chatController` from step 697 and `participants` from step 713, which the factory
        // receives through the getter.
        plugins =
            initPluginsFeature(
                useHive,
                featureFlagService,
                internalEventEmitter,
                participantInfo.presetInfo.permissions.plugins,
                chatController,
                _eventController,
            ).apply {
                pluginsController = this.getPluginsController()
                pluginsController.copy(pluginsEventsListener)
                pluginsEventsListener = pluginsController
            }

        // Stage uses the self and participant controllers, so it comes after both.
        _stage =
            initStageFeature(
                useHive,
                participantInfo,
            )
        liveStream = DyteLiveStream(this)

        // Hive uses a hive SFU socket handler over the socket service. Media soup uses the
        // room-node socket. Both receive the call-stats client and the participants.
        _sfuUtils =
            if (useHive) {
                DyteHive(
                    _participants,
                    this,
                    DefaultHiveSFUSocketHandler(sockratesSocketService),
                    callStatsClient,
                )
            } else {
                DyteMediaSoup(
                    callStatsClient,
                    _participants,
                    _roomNodeSocketService,
                )
            }
        // Self needs the SFU utils to publish media, and they exist only from this point.
        _selfController.setSfuUtils(_sfuUtils)

        // set initial media state
        selfController.self.apply {
            val videoEnabled =
                metaController.meetingConfig.enableVideo &&
                    _selfController.canPublishVideo() &&
                    permissionController.isPermissionGranted(PermissionType.CAMERA)
            _videoEnabled = videoEnabled

            val audioEnabled =
                metaController.meetingConfig.enableAudio &&
                    _selfController.canPublishAudio() &&
                    permissionController.isPermissionGranted(PermissionType.MICROPHONE)
            _audioEnabled = audioEnabled
        }

        // Runs the self controller's permission hook on the Main dispatcher.
        withContext(Dispatchers.Main) {
            selfController.onMediaDevicePermissionsGranted()
        }

        // Controllers are initialised only after the whole graph is wired. The live-stream
        // controller is initialised only for LIVESTREAM meetings.
        _mediaSoupController.init()
        _permissionController.init()
        pollsController.init()
        recordingController.init()
        if (metaController.meetingType == DyteMeetingType.LIVESTREAM) {
            _liveStreamController.init()
        }

        // The room-node controller is initialised last, after all feature controllers it may
        // notify.
        _roomNodeController.init()

        // Self is told the sockets are connected on the Main dispatcher once everything else is
        // initialised.
        withContext(Dispatchers.Main) {
            _selfController.onSocketsConnected()
        }
    }

    /**
     * Builds only meta, host, participants, self, chat and waitlist. Media, room-node controller,
     * SFU, recording, polls, plugins, stage and live stream are not assigned on this path.
     */
    private suspend fun initChatMeeting(
        useHive: Boolean,
        featureFlagService: FeatureFlagService,
        participantInfo: ParticipantInfo,
    ) {
        // A fresh channel-event emitter per chat init, created before `initChatModule` passes it
        // to the chat factory.
        chatChannelEventListeners = EventEmitter()

        // Chat meetings talk to the room through the socket service via this handler.
        val roomSocketHandler = SocketServiceRoomSocketHandler(sockratesSocketService)

        // Set here because the audio/video path that normally assigns `meta` does not run for chat
        // meetings.
        meta = DyteMeta(metaController)

        _hostController =
            createHostController(
                useHive,
                sockratesSocketService,
                roomNodeSocketService,
                participantInfo.presetInfo.permissions.host,
                roomSocketHandler,
            )

        // Media soup, photo/video utils and the room-node controller are null for chat, and the
        // socket service is passed explicitly instead.
        _participantController =
            ParticipantController(
                _mediaSoupController = null,
                _useHive = useHive,
                _participantInfo = participantInfo,
                _photoVideoUtils = null,
                _roomNodeSocketService = _roomNodeSocketService,
                _hostController = hostController,
                _roomNodeController = null,
                _coroutineScope = serialScope,
                _eventController = _eventController,
                _meetingType = metaController.meetingType,
                _socketService = sockratesSocketService,
                _roomSocketHandler = roomSocketHandler,
                _baseEventMulticaster = EventMulticaster(),
            ).apply {
                internalEventEmitter.addListener(this)
            }

        _participantController.copy(participantEventListener)
        participantEventListener = _participantController
        // Every media-related dependency is null, so this self controller cannot publish audio or
        // video.
        _selfController =
            SelfController(
                permissionController = _permissionController,
                internalEventsEmitter = internalEventEmitter,
                meetingUserPeerId = metaController.peerId,

                isHiveMeeting = useHive,
                mediaSoupController = null,
                roomNodeSocket = _roomNodeSocketService,
                mediaUtils = null,
                participantInfo = participantInfo,
                participantController = participantController,
                metaController = metaController,
                hostController = hostController,
                sockratesSocketService = sockratesSocketService,
                scope = serialScope,
                videoUtils = null,
                eventController = _eventController,
                tracer = tracer,
                screenShareMedia = null,
            ).apply {
                internalEventEmitter.addListener(this)
            }
        _selfController.copy(selfEventListeners)
        selfEventListeners = _selfController

        _participantController.setSelfParticipant(selfController.selfParticipant)
        // Assigns `chatController` and `chatChannelController`, which `joinChatRoom` then needs.
        chat = initChatModule(useHive, featureFlagService, participantInfo)

        _waitlistController = createWaitlistController(useHive)
        _waitlistController.copy(waitlistEventsListener)
        waitlistEventsListener = _waitlistController

        participantController.setWaitlistController(_waitlistController)
        internalEventEmitter.addListener(_waitlistController)

        // Groups the same three controllers as in the audio/video path.
        _participants =
            DyteRoomParticipants(_participantController, _hostController, _waitlistController)
    }

    /**
     * Picks the recording transport by hive flag and wraps the controller in `DyteRecording` with
     * the same scope. Only the room-node variant registers on the internal emitter.
     */
    private fun initialiseRecording(
        useHive: Boolean,
        apiClient: ApiClient,
        canRecord: Boolean,
    ): DyteRecording {
        // Each call makes its own serial dispatcher, which runs one task at a time.
        val scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))
        return if (useHive) {
            RecordingSocketServiceController(
                apiClient,
                canRecord,
                sockratesSocketService,
                scope,
            )
                .let { controller -> DyteRecording(controller, scope) }
        } else {
            RecordingRoomNodeController(apiClient, canRecord, _roomNodeSocketService, scope).apply {
                internalEventEmitter.addListener(this)
            }.let { controller ->
                DyteRecording(controller, scope)
            }
        }
    }

    /**
     * Hive uses the socket service and requires `roomNodeController` to already hold a
     * `HiveController`; the cast throws otherwise. Non-hive uses the room-node socket.
     */
    private fun createHostController(
        useHive: Boolean,
        socketService: SockratesSocketService,
        socketController: IRoomNodeSocketService,
        selfHostPermissions: HostPermissions,
        roomSocketHandler: RoomSocketHandler,
    ): IHostController {
        return if (useHive) {
            HostSocketServiceController(
                selfHostPermissions,
                socketService,
                roomNodeController as HiveController,
                roomSocketHandler,
            )
        } else {
            HostRoomNodeController(
                selfHostPermissions,
                socketController,
                roomSocketHandler,
            )
        }
    }

    /**
     * Arms a 5000 ms failure timer, suspends until the socket-service state is Connected, then
     * cancels the timer and joins. Chat meetings take the chat join path. Otherwise the join runs
     * through the room-node controller, whose success callback finishes the self setup on
     * `MainScope`.
     */
    private suspend fun joinRoomInternal(
        onRoomJoined: (() -> Unit)? = null,
        onRoomJoinFailed: ((DyteError) -> Unit)? = null,
    ) {
        tracer.startTrace("joinRoom")
        DyteLogger.info("Controller.joinRoom")
        // timeout timer for room-join
        val timer =
            serialScope.launch {
                delay(5000)
                // The `isActive` check stops the failure report when the timer has been cancelled.
                if (isActive) {
                    eventController.triggerEvent(
                        DyteEventType.OnMeetingRoomJoinFailed(
                            IllegalStateException(MeetingErrorCodes.Join_Room_Failed.description),
                        ),
                    )
                    // This failure callback runs on `serialScope`, unlike the other callbacks in
                    // this class, which are posted on `MainScope`.
                    onRoomJoinFailed?.invoke(
                        DyteError(
                            MeetingErrorCodes.Join_Room_Failed,
                        ),
                    )
                }
            }

        // `takeWhile` ends at the first Connected value, so `collect()` returns immediately when
        // the flow already holds Connected.
        sockratesSocketServiceConnectionState.takeWhile {
            it !is WebSocketConnectionState.Connected
        }.collect()
        timer.cancel()

        if (metaController.meetingType == DyteMeetingType.CHAT) {
            joinChatRoom(onRoomJoined, onRoomJoinFailed)
            tracer.endTrace("joinRoom")
            DyteLogger.info("Controller.joinRoom completed")
            return
        }

        // Non-hive meetings join the socket service explicitly here; hive meetings leave that to
        // the room-node controller's join.
        if (!useHive) {
            eventController.triggerEvent(DyteEventType.OnMeetingRoomJoinStarted)
            socketController.joinRoomSockratesSocketService()
        }

        // On success, self is marked joined, listeners are added, initial data is set and the
        // socket hook runs before the user callback. Failure goes to `RoomJoinFailedHandler`.
        roomNodeController.joinRoom(
            {
                MainScope().launch {
                    selfController._roomJoined = true
                    selfController.addSelfListeners()
                    selfController.setInitialData()
                    selfController.onSocketsConnected()
                    RoomJoinedHandler(onRoomJoined, this@Controller)()
                }
            },
            RoomJoinFailedHandler(onRoomJoinFailed),
        )
        tracer.endTrace("joinRoom")
        DyteLogger.info("Controller.joinRoom completed")
    }

    /**
     * Joins without callbacks, so the outcome is visible only through events.
     */
    override suspend fun joinRoom() {
        joinRoomInternal()
    }

    /**
     * Joins and reports the outcome through the given callbacks.
     */
    override suspend fun joinRoom(
        onRoomJoined: () -> Unit,
        onRoomJoinFailed: (DyteError) -> Unit,
    ) {
        joinRoomInternal(onRoomJoined, onRoomJoinFailed)
    }

    /**
     * Joins the socket-service room, fills participants from it and loads chat channels. Then it
     * marks self joined and emits the joined and meta events. Any exception along the way becomes
     * `Join_Chat_Room_Failed`.
     */
    private suspend fun joinChatRoom(
        onRoomJoined: (() -> Unit)? = null,
        onRoomJoinFailed: ((DyteError) -> Unit)? = null,
    ) {
        eventController.triggerEvent(DyteEventType.OnMeetingRoomJoinStarted)
        try {
            // join the room on the socket service
            socketController.joinRoomSockratesSocketService()
            // populate participants
            participantController.handleSocketServiceRoomJoined()

            // load all chat channels
            chatChannelController?.loadAllChatChannels()
                ?: throw IllegalStateException("Chat meeting not initialised")

            // send out the OnMeetingRoomJoined event
            selfController._roomJoined = true
            // This cast throws if self is not a `DyteJoinedMeetingParticipant`, and the catch
            // below then reports a join failure.
            eventController.triggerEvent(
                DyteEventType.OnMeetingRoomJoined(
                    selfController.self as DyteJoinedMeetingParticipant,
                ),
            )
            // re-trigger the meta update, as self is available here
            eventController.triggerEvent(DyteEventType.OnMetaUpdate)

            MainScope().launch {
                onRoomJoined?.let { reportChatRoomJoined(it) }
            }
        } catch (e: Exception) {
            DyteLogger.error("Controller::joinChatRoom failed", e)
            eventController.triggerEvent(DyteEventType.OnMeetingRoomJoinFailed(e))
            MainScope().launch {
                onRoomJoinFailed?.invoke(
                    DyteError(
                        MeetingErrorCodes.Join_Chat_Room_Failed,
                    ),
                )
            }
        }
    }

    /**
     * Chat meetings use the shorter teardown. Others destroy video, leave the SFU, clear plugins,
     * disconnect the sockets and leave the room, then emit the leave event and dispose listeners.
     * Clearing `initCompleted` lets a later `init` rebuild everything.
     */
    override suspend fun leaveRoom() {
        tracer.startTrace("leaveRoom")
        DyteLogger.info("Controller.leaveRoom")
        if (metaController.meetingType == DyteMeetingType.CHAT) {
            leaveChatRoom()
            initCompleted = false
            DyteLogger.info("Controller.leaveRoom completed")
            tracer.endTrace("leaveRoom")
            return
        }
        // Emitted before any teardown step, so listeners see the leave starting while the meeting
        // is still intact.
        eventController.triggerEvent(DyteEventType.OnMeetingRoomLeaveStarted)

        // Video is destroyed and the SFU call left before the sockets disconnect.
        platformUtilsProvider.videoUtils.destroyAll()
        // leave sfu
        _sfuUtils.leaveCall()
        plugins.clear()

        if (!useHive) {
            // disconnect room-node socket
            roomNodeSocketService.disconnect()
        }

        // disconnect sockrates
        sockratesSocketService.disconnect()
        // The room-node controller leaves after the socket-service disconnect and before its state
        // is cleared.
        roomNodeController.leaveRoom()
        // clear sockrates socket service state
        sockratesSocketService.clear()

        // The event controller is not disposed on this path, so the leave event and any later
        // events still reach their listeners.
        eventController.triggerEvent(DyteEventType.OnMeetingRoomLeave)

        participantController.releaseListeners()
        disposeListeners()
        initCompleted = false
        DyteLogger.info("Controller.leaveRoom completed")
        tracer.endTrace("leaveRoom")
    }

    /**
     * Disconnects, clears socket state and marks self not joined. It then emits the leave event
     * before disposing the event controller, so that event is still delivered.
     */
    private suspend fun leaveChatRoom() {
        eventController.triggerEvent(DyteEventType.OnMeetingRoomLeaveStarted)
        if (!useHive) {
            // disconnect room-node socket
            roomNodeSocketService.disconnect()
        }

        // disconnect sockrates
        sockratesSocketService.disconnect()

        sockratesSocketService.clear()

        selfController._roomJoined = false

        eventController.triggerEvent(DyteEventType.OnMeetingRoomLeave)
        internalEventEmitter.dispose()
        chatController.dispose()
        selfController.dispose()
        eventController.dispose()
        chatChannelEventListeners?.dispose()
    }

    // Disposes the feature listeners; the event controller is not disposed here
    private fun disposeListeners() {
        internalEventEmitter.dispose()
        chatController.dispose()
        pollsController.dispose()
        stageController.dispose()
        participantController.dispose()
        pluginsController.dispose()
        pollsController.dispose()
        recordingController.dispose()
        _waitlistController.dispose()
        selfController.dispose()
    }

    /**
     * Chat meetings get the chat teardown. Others destroy video, leave the SFU, dispose media,
     * clear plugins, disconnect both sockets, dispose events and then the listeners. Success
     * clears `initCompleted` and invokes the callback directly in the caller's coroutine. Any
     * exception maps to `Unknown_Error` and leaves the flag unchanged.
     */
    override suspend fun release(
        onReleaseSuccess: (() -> Unit)?,
        onReleaseFailed: ((DyteError) -> Unit)?,
    ) {
        try {
            if (metaController.meetingType == DyteMeetingType.CHAT) {
                releaseForChatRoom()
            } else {
                platformUtilsProvider.videoUtils.destroyAll()
                _sfuUtils.leaveCall()
                _platformUtilsProvider.mediaUtils.dispose()

                plugins.clear()
                roomNodeSocketService.disconnect()
                sockratesSocketService.disconnect()
                eventController.dispose()
                disposeListeners()
            }
            initCompleted = false
            onReleaseSuccess?.invoke()
        } catch (e: Exception) {
            DyteLogger.error("Controller::release::failed", e)
            onReleaseFailed?.invoke(
                DyteError(
                    MeetingErrorCodes.Unknown_Error,
                ),
            )
        }
    }

    /**
     * Chat release disconnects both sockets and disposes the event, internal, chat, self and
     * channel emitters.
     */
    private suspend fun releaseForChatRoom() {
        roomNodeSocketService.disconnect()
        sockratesSocketService.disconnect()
        eventController.dispose()
        internalEventEmitter.dispose()
        chatController.dispose()
        selfController.dispose()
        eventController.dispose()
        chatChannelEventListeners?.dispose()
    }

    /**
     * Sends GET_ROOM_STATE over the room-node socket. A failure becomes an exception. On success
     * the payload is parsed and cast to `WebSocketRoomStateModel` to read the room UUID, and that
     * cast throws if the payload has another type.
     */
    suspend fun getRoomUuid(): String {
        val roomNodeResponse =
            _roomNodeSocketService.sendPacket(OutboundMeetingEventType.GET_ROOM_STATE, null)

        return when (roomNodeResponse) {
            is Result.Failure -> {
                throw Exception("Invalid room state")
            }

            is Result.Success -> {
                val wsPacket =
                    socketMessageResponseParser.parseResponse(roomNodeResponse.value.toString())
                (wsPacket.payload as WebSocketRoomStateModel).roomState.roomUUID
            }
        }
    }

    /**
     * Example: entity "PEER" and peer "abc" give "PEER_abc".
     */
    private fun getFeatureFlagIdentifier(
        featureFlagEntity: String,
        peerId: String,
    ): String = "${featureFlagEntity}_$peerId"

    /**
     * Attributes for flag targeting. `isAnonUser` is true exactly when the organisation ID is
     * blank, and `isMobile` is always true.
     */
    private fun getFeatureFlagUserAttributes(
        featureFlagEntity: String,
        participantInfo: ParticipantInfo,
        metaController: IMetaController,
    ): Map<String, Any> =
        mapOf(
            "entity" to featureFlagEntity,
            "clientId" to participantInfo.organizationId,
            "roomName" to metaController.roomName,
            "isAnonUser" to participantInfo.organizationId.isBlank(),
            "sdkVersion" to BuildKonfig.sdkVersion,
            "isMobile" to true,
            "osName" to PlatformInfo().osName,
            "osVersionName" to PlatformInfo().osVersionName,
        )

    /**
     * Production is chosen only when the base domain equals the fixed domain `getBaseDomain`
     * substitutes, and logging is on only outside production. Example: a URL ending in "v1" gives
     * production with logging off, while a custom domain gives staging with logging on.
     */
    private fun initialiseCallStatsClient(baseDomain: String): CallStats {
        val env = if (baseDomain == "evbenor.io") Environment.PRODUCTION else Environment.STAGING
        val enableLogging = env != Environment.PRODUCTION

        // The call-stats client gets its own serial dispatcher.
        val coroutineScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))

        return CallStats(
            enableLogging = enableLogging,
            callStatsObserver = DyteCallStatsObserver(),
            env = env,
            coroutineScope,
        )
    }

    /**
     * Builds the peer metadata for the call-join-begin event from meta and self, so self and the
     * call-stats client must already exist. `microphoneAvailable`, `memoryInMB` and `packageName`
     * are fixed values.
     */
    internal fun sendCallJoinBeginCallStatEvent() {
        val deviceInfo =
            DeviceInfo(
                microphoneAvailable = true,
                osName = platformUtilsProvider.platformUtils.osName,
                osVersion = platformUtilsProvider.platformUtils.osVersion,
                memoryInMB = 0,
                rating = null,
            )
        // GROUP_CALL is reported as "groupCall"; any other type is reported by its enum constant
        // name.
        val viewType =
            if (metaController.meetingType == DyteMeetingType.GROUP_CALL) {
                "groupCall"
            } else {
                metaController.meetingType.name
            }
        val peerMetaData =
            PeerMetaData(
                appData = mapOf(),
                deviceInfo = deviceInfo,
                displayName = metaController.displayName,
                imdata = null,
                localId = selfController.self.id,
                peerId = selfController.self.userId,
                id = selfController.self.clientSpecificId,
                roomName = metaController.roomName,
                roomUuid = metaController.roomUuid,
                appStats = mapOf(),
                urls = null,
                viewType = viewType,
                packageName = "mobile-core",
                sdkVersion = BuildKonfig.sdkVersion,
            )

        callStatsClient.sendCallJoinBeginEvent(peerMetaData)
    }

    /**
     * Hive forces the "socket-service" plugin transport, while non-hive meetings read it from
     * remote config. The "v1_plugins" config is read for every meeting. The factory receives the
     * meeting, socket, API and participant context and builds `DytePlugins` from both values.
     */
    private suspend fun initPluginsFeature(
        useHive: Boolean,
        featureFlagService: FeatureFlagService,
        internalEventsEmitter: EventEmitter<InternalEvents>,
        selfPluginsPermissions: PluginPermissions,
        pluginChatSender: PluginChatSender,
        flutterNotifier: EventController,
    ): DytePlugins {
        val pluginSocketServerType =
            if (useHive) {
                "socket-service"
            } else {
                featureFlagService.getConfigValue("plugin_socket_server")
            }
        val v1PluginsConfig = featureFlagService.getConfigValue("v1_plugins")
        return DytePluginsFactory(
            metaController.meetingTitle,
            metaController.roomName,
            metaController.orgId,
            selfPluginsPermissions,
            roomNodeSocketService,
            sockratesSocketService,
            apiClient,
            apiClient.apiBaseUrl,
            platformUtilsProvider,
            internalEventsEmitter,
            socketMessageResponseParser,
            pluginChatSender,
            participants,
            selfController.self,
            flutterNotifier,
        ).create(
            pluginSocketServerType,
            v1PluginsConfig,
        )
    }

    /**
     * Picks the chat transport the same way as plugins, builds the chat feature and stores its
     * chat and channel controllers on this container. It then hands the pre-init chat listeners
     * over to the chat controller.
     */
    private fun initChatModule(
        useHive: Boolean,
        featureFlagService: FeatureFlagService,
        participantInfo: ParticipantInfo,
    ): DyteChat {
        val chatSocketServerType =
            if (useHive) {
                "socket-service"
            } else {
                featureFlagService.getConfigValue("chat_socket_server")
            }

        val dyteChat =
            DyteChatFactory(
                metaController.peerId,
                participantInfo.id,
                metaController.displayName,
                _selfController.selfParticipant,
                participantInfo.presetInfo.permissions.privateChat,
                participantInfo.presetInfo.permissions.chatChannel,
                participantInfo.presetInfo.permissions.chatMessage,
                _roomNodeSocketService,
                sockratesSocketService,
                apiClient.apiBaseUrl,
                platformUtilsProvider,
                socketMessageResponseParser,
                metaController.meetingType,
                metaController.meetingId,
                chatChannelEventListeners,
            ).create(chatSocketServerType)
        chatController = dyteChat.getChatController()
        chatChannelController = dyteChat.getChatChannelController()

        chatController.copy(chatEventListeners)
        chatEventListeners = chatController

        return dyteChat
    }

    /**
     * Stage uses the socket service when the meeting is hive or the preset view type is
     * "LIVESTREAM", and the room node otherwise. The controller takes over stage listeners, is
     * initialised and is then registered on the internal emitter.
     */
    private fun initStageFeature(
        useHive: Boolean,
        participantInfo: ParticipantInfo,
    ): DyteStage {
        val stageSocketServerType =
            if (useHive) {
                "socket-service"
            } else if (participantInfo.presetInfo.config.viewType == "LIVESTREAM") {
                "socket-service"
            } else {
                "room-node"
            }

        // Each call makes a serial dispatcher for stage work, which DyteStage receives along with
        // the controller.
        val stageScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))
        stageController =
            if (stageSocketServerType == "socket-service") {
                StageSocketServiceController(
                    selfController.self,
                    sockratesSocketService,
                    stageScope,
                    participantController,
                    _selfController,
                    platformUtilsProvider.mediaUtils as IDyteCommonMediaUtils,
                    internalEventEmitter,
                    metaController.meetingType,
                )
            } else {
                StageRoomNodeController(
                    selfController.self,
                    _participantController,
                    hostController,
                    _selfController,
                    participantInfo.presetInfo.permissions,
                    roomNodeSocketService,
                    stageScope,
                )
            }
        stageController.copy(stageEventListeners)
        stageEventListeners = stageController
        stageController.init()
        internalEventEmitter.addListener(stageController)

        return DyteStage(stageController, stageScope)
    }

    /**
     * Hive builds the waitlist on socket-service handlers and a subscription; otherwise it uses
     * the room-node socket. Both variants need the self, participant and host controllers to be
     * assigned already.
     */
    private fun createWaitlistController(useHive: Boolean): BaseWaitlistController {
        return if (useHive) {
            val hostSocketHandler: WaitlistHostSocketHandler =
                DefaultWaitlistHostSocketHandler(this.sockratesSocketService)
            val hiveWaitlistSubscription = HiveWaitlistSubscription(this.sockratesSocketService)
            HiveWaitlistController(
                hostSocketHandler,
                hiveWaitlistSubscription,
                internalEventEmitter,
                _selfController.selfParticipant,
                serialScope,
                participantController,
                hostController,
            )
        } else {
            RoomNodeWaitlistController(
                this._roomNodeSocketService,
                this.internalEventEmitter,
                this._selfController.selfParticipant,
                serialScope,
                participantController,
                hostController,
            )
        }
    }
}
