/*
 * Manages the local participant's side of a meeting: its microphone, camera, screenshare and
 * devices, its permissions, and being removed from the room. The constructor builds the self
 * participant and registers room-socket and socket-service handlers, so the server's mute, kick
 * and preset messages update that participant and reach listeners. Public calls check meeting
 * type, OS permission, preset permission and current state in that order, then act through the SFU
 * layer, media utils and room socket. All listener notifications go through the overridden
 * emitEvent, which follows each one with onUpdate. sfuUtils must be set with setSfuUtils before
 * media calls reach the SFU; until then those calls are skipped.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.Result
import io.evbenor.core.SelfErrorCodes
import io.evbenor.core.VideoView
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.feat.ParticipantFlags
import io.evbenor.core.host.IHostController
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.media.DyteUserMedia
import io.evbenor.core.media.IDyteMediaSoupUtils
import io.evbenor.core.media.IDyteSFUUtils
import io.evbenor.core.models.DyteAudioDevice
import io.evbenor.core.models.DyteMediaPermission
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.models.DyteVideoDevice
import io.evbenor.core.models.VideoDeviceType
import io.evbenor.core.network.info.ChatPermissions
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.observability.IDyteTracer
import io.evbenor.core.platform.IDyteMediaUtils
import io.evbenor.core.platform.IDyteVideoUtils
import io.evbenor.core.socket.RoomNodeSocketService
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketProducerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketRoomMessage
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import io.evbenor.core.socket.socketservice.SocketServiceUtils.PresetEvent
import io.evbenor.core.socket.socketservice.SocketServiceUtils.RoomEvent
import io.evbenor.core.socket.socketservice.SockratesSocketService
import io.evbenor.core.utils.DyteUtils
import io.evbenor.core.utils.JsonUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

import socket.preset.UpdatePeersPresetResponse

class SelfController(
  private val permissionController: PermissionController,
  private val internalEventsEmitter: EventEmitter<InternalEvents>,
  meetingUserPeerId: String,
  private val isHiveMeeting: Boolean,
  private val mediaSoupController: MediaSoupController?,
  private val roomNodeSocket: RoomNodeSocketService,
  private val mediaUtils: IDyteMediaUtils?,
  private val participantInfo: ParticipantInfo,
  private val participantController: ParticipantController,
  private val metaController: IMetaController,
  hostController: IHostController,
  private val sockratesSocketService: SockratesSocketService,
  private val scope: CoroutineScope,
  private val videoUtils: IDyteVideoUtils?,
  private val eventController: EventController,
  private val tracer: IDyteTracer,
  private val screenShareMedia: DyteUserMedia?
) :
  EventEmitter<DyteSelfEventsListener>(), InternalEvents {

  /**
   * Null until setSfuUtils is called. Every use goes through a safe call, so mute and unmute
   * requests made before then change only local state, or nothing.
   */
  internal var sfuUtils: IDyteSFUUtils? = null

  internal var screenshareInitInProgress: Boolean = false

  /**
   * Read once at construction; every support and permission check below uses this captured value.
   */
  private val meetingType: DyteMeetingType = metaController.meetingType

  /**
   * Audio starts off and all flags false; stage status is raised below when the preset allows
   * publishing. For example, a preset that can publish video but not audio still starts ON_STAGE.
   */
  val selfParticipant: DyteSelfParticipant =
    DyteSelfParticipant(
      id = meetingUserPeerId,
      userId = participantInfo.id,
      name = participantInfo.name,
      picture = participantInfo.picture,
      audioEnabledPrivate = false,
      customParticipantId = participantInfo.clientSpecificId,
      flags = ParticipantFlags(false, false, false),
      presetName = participantInfo.presetInfo.name,
      selfController = this,
      initialParticipantInfo = participantInfo,
      participantController = participantController,
      metaController = metaController,
      hostController = hostController,
      permissionController = permissionController
    ).apply {
      // participants allowed to publish media start on stage
      if (participantInfo.presetInfo.permissions.media.canPublishAudio ||
        participantInfo.presetInfo.permissions.media.canPublishVideo
      ) {
        _stageStatus = StageStatus.ON_STAGE
      }
    }

  /** Room joined status */
  internal var _roomJoined = false

  /**
   * A single listener serves all three socket-service subscriptions made in init. The event id
   * picks the branch in handleSocketServiceEvent, and eventId is not passed on.
   */
  private val socketServiceEventListener: SocketServiceEventListener = object :
      SocketServiceEventListener {
    override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
      handleSocketServiceEvent(event, payload)
    }
  }

  /**
   * Handlers are registered once, at construction. The mute and unmute handlers compare the peer
   * id with self and ignore messages meant for other peers.
   */
  init {
    roomNodeSocket.addMessageEventListener(
      InboundMeetingEventType.WEB_SOCKET_PEER_MUTED,
      object : SocketMessageEventListener {
        override suspend fun onMessageEvent(event: InboundMeetingEvent) {
          // The cast assumes the room socket delivers this payload type for this event; a
          // different type would throw ClassCastException inside the handler.
          val muteEvent = event.payload as WebSocketPeerMuteModel
          if (muteEvent.peerId == selfParticipant.id) {
            selfParticipant._audioEnabled = false
            emitEvent { onAudioUpdate(false) }
            participantController.onAudioUpdate(selfParticipant)
          }
        }
      }
    )

    roomNodeSocket.addMessageEventListener(
      InboundMeetingEventType.WEB_SOCKET_PEER_UNMUTED,
      object : SocketMessageEventListener {
        override suspend fun onMessageEvent(event: InboundMeetingEvent) {
          val muteEvent = event.payload as WebSocketPeerMuteModel
          if (muteEvent.peerId == selfParticipant.id) {
            selfParticipant._audioEnabled = true
            emitEvent { onAudioUpdate(true) }
            participantController.onAudioUpdate(selfParticipant)
          }
        }
      }
    )

    // Forwarded only when the SFU layer is the MediaSoup variant; any other implementation, or
    // none yet, drops the event.
    roomNodeSocket.addMessageEventListener(
      InboundMeetingEventType.WEB_SOCKET_PRODUCER_CLOSED,
      object : SocketMessageEventListener {
        override suspend fun onMessageEvent(event: InboundMeetingEvent) {
          (sfuUtils as? IDyteMediaSoupUtils)?.handleCloseProducer(
            (event.payload as WebSocketProducerClosedModel).id
          )
        }
      }
    )

    roomNodeSocket.addMessageEventListener(
      InboundMeetingEventType.WEB_SOCKET_MUTE_ALL_VIDEO,
      object : SocketMessageEventListener {
        override suspend fun onMessageEvent(event: InboundMeetingEvent) {
          // The Result is ignored. In a meeting type without video production this returns a
          // failure and nothing changes.
          disableVideo()
        }
      }
    )
    roomNodeSocket.addMessageEventListener(
      InboundMeetingEventType.WEB_SOCKET_DISABLE_VIDEO,
      object : SocketMessageEventListener {
        override suspend fun onMessageEvent(event: InboundMeetingEvent) {
          disableVideo()
        }
      }
    )
    roomNodeSocket.addMessageEventListener(
      InboundMeetingEventType.WEB_SOCKET_MUTE_ALL_AUDIO,
      object : SocketMessageEventListener {
        override suspend fun onMessageEvent(event: InboundMeetingEvent) {
          disableAudio()
        }
      }
    )
    roomNodeSocket.addMessageEventListener(
      InboundMeetingEventType.WEB_SOCKET_DISABLE_AUDIO,
      object : SocketMessageEventListener {
        override suspend fun onMessageEvent(event: InboundMeetingEvent) {
          disableAudio()
        }
      }
    )
    roomNodeSocket.addMessageEventListener(
      InboundMeetingEventType.WEB_SOCKET_ROOM_MESSAGE,
      object : SocketMessageEventListener {

        // Forwards a room message to listeners as a type plus a flat map. For a payload
        // {"a":1,"b":{"x":2}} only "a" survives, because "b" is not a JsonPrimitive. Without a
        // "payload" object nothing is emitted.
        override suspend fun onMessageEvent(event: InboundMeetingEvent) {
          val message = event.payload as WebSocketRoomMessage
          val jsonObject = message.payload.jsonObject
          val emittedType = jsonObject["type"].toString()
          jsonObject["payload"]?.jsonObject?.let {
            val payloadMap = HashMap<String, Any>()
            // keep only primitive values that resolve to a non-null value
            for ((key, value) in it) {
              val primitive = value as? JsonPrimitive ?: continue
              val primitiveValue = JsonUtils.getPrimitiveValue(primitive) ?: continue
              payloadMap[key] = primitiveValue
            }
            emitEvent { onRoomMessage(emittedType, payloadMap) }
          }
        }
      }
    )
    // Both kick events and the preset update arrive on the second socket service rather than the
    // room socket.
    sockratesSocketService.subscribe(RoomEvent.KICK.id, socketServiceEventListener)
    sockratesSocketService.subscribe(RoomEvent.KICK_ALL.id, socketServiceEventListener)
    sockratesSocketService.subscribe(PresetEvent.UPDATE_USER_PRESET.id, socketServiceEventListener)
  }

  /**
   * Once joined, listeners hear about each missing OS permission, but only for media the meeting
   * type can produce. An audio-only type never reports a missing camera permission.
   */
  override fun onRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {
    super.onRoomJoined(webSocketJoinRoomModel)
    if (DyteUtils.getSupportsVideoProduction(meetingType)) {
      val isCameraPermissionGranted =
        permissionController.isPermissionGranted(PermissionType.CAMERA)
      if (!isCameraPermissionGranted) {
        emitEvent { onMeetingRoomJoinedWithoutCameraPermission() }
      }
    }
    if (DyteUtils.getSupportsAudioProduction(meetingType)) {
      val isMicrophonePermissionGranted =
        permissionController.isPermissionGranted(PermissionType.MICROPHONE)
      if (!isMicrophonePermissionGranted) {
        emitEvent { onMeetingRoomJoinedWithoutMicPermission() }
      }
    }
  }

  override fun onWaitlistEntryAccepted() {
    DyteLogger.info("DyteSelf::onWaitlistEntryAccepted::")
    emitEvent { onWaitlistEntryAccepted() }
  }

  override fun onWaitlistEntryRejected() {
    DyteLogger.info("DyteSelf::onWaitlistEntryRejected::")
    // Media resources are released before listeners hear of the rejection.
    mediaUtils?.dispose()
    emitEvent { onWaitlistEntryRejected() }
  }

  /**
   * Teardown order: internal listeners disconnect media first, then both sockets close, and only
   * then is the outcome reported. A kick-all goes out as a meeting-ended event through
   * eventController; a single kick goes to self listeners.
   */
  suspend fun onRemovedFromMeeting(isKickAll: Boolean = false) {
    DyteLogger.info("self::removed from meeting::isKickAll ? $isKickAll")
    internalEventsEmitter.emitEvent { it.disconnectMedia() }
    roomNodeSocket.disconnect()
    sockratesSocketService.disconnect()
    if (isKickAll) {
      eventController.triggerEvent(DyteEventType.OnMeetingEnded)
    } else {
      emitEvent { onRemovedFromMeeting() }
    }
  }

  val self: DyteSelfParticipant
    get() = selfParticipant

  /**
   * Must be called before media toggles can reach the SFU; see the sfuUtils field.
   */
  fun setSfuUtils(sfuUtils: IDyteSFUUtils) {
    this.sfuUtils = sfuUtils
  }

  /** Registers this controller for the internal events again, e.g. after a rejoin. */
  fun addSelfListeners() {
    internalEventsEmitter.addListener(this)
  }

  /** Tells the participant listeners of self's media state once the room is joined. */
  fun setInitialData() {
    participantController.onAudioUpdate(selfParticipant)
    participantController.onVideoUpdate(selfParticipant)
  }

  /** Self listeners get the current self once the sockets are up. */
  fun onSocketsConnected() {
    // Calls the base emitter directly, so listeners get exactly one onUpdate rather than the pair
    // the overridden emitEvent would send.
    super.emitEvent { it.onUpdate(selfParticipant) }
  }

  /** Self listeners learn the media state that the granted permissions allow. */
  fun onMediaDevicePermissionsGranted() {
    emitEvent { onAudioUpdate(selfParticipant.audioEnabled) }
    emitEvent { onVideoUpdate(selfParticipant.videoEnabled) }
  }

  /**
   * @return a [Result] with [Unit] in [Result.Success] if the operation succeeded
   *    * and [DyteError] in [Result.Failure].
   */
  suspend fun disableAudio(): Result<Unit, DyteError> {
    // Checks run in order: meeting type, then already-muted, which returns success with no side
    // effects.
    DyteLogger.info("DyteSelf.disableAudio")
    tracer.startTrace("self::disableAudio")
    val supportsAudioProduction = DyteUtils.getSupportsAudioProduction(meetingType)
    if (!supportsAudioProduction) {
      val failureReason = "cannot disable audio in a $meetingType"
      DyteLogger.info("SelfController::disableAudio::$failureReason")
      return Result.Failure(
        DyteError(SelfErrorCodes.Audio_Prod_Not_Supported, failureReason)
      )
    }
    if (!selfParticipant.audioEnabled) {
      return Result.Success(Unit)
    }
    // The SFU track is muted whether or not the room is joined; only the signalling and
    // local-state steps below depend on _roomJoined.
    sfuUtils?.muteSelfAudio()

    // When joined, the audio flag and listener events are not changed here; the
    // WEB_SOCKET_PEER_MUTED handler registered in init is what updates them for this peer. Hive
    // meetings send no socket message at all.
    if (_roomJoined) {
      if (!isHiveMeeting) {
        roomNodeSocket.sendMessage(OutboundMeetingEventType.MUTE_SELF_AUDIO, null)
      }
    } else {
      // Before joining there is no server round trip, so local state and both listener paths are
      // updated directly.
      selfParticipant._audioEnabled = false
      emitEvent { onAudioUpdate(false) }
      participantController.onAudioUpdate(selfParticipant)
    }
    tracer.endTrace("self::disableAudio")
    return Result.Success(Unit)
  }

  /**
   * @return a [Result] with [Unit] in [Result.Success] if the operation succeeded
   *    * and [DyteError] in [Result.Failure].
   */
  suspend fun enableAudio(): Result<Unit, DyteError> {
    DyteLogger.info("DyteSelf.enableAudio")
    tracer.startTrace("self::enableAudio")
    val supportAudioProduction = DyteUtils.getSupportsAudioProduction(meetingType)
    if (!supportAudioProduction) {
      val failureReason = "cannot enable audio in a $meetingType"
      DyteLogger.info("SelfController::enableAudio::$failureReason")
      return Result.Failure(DyteError(SelfErrorCodes.Audio_Prod_Not_Supported, failureReason))
    }

    // The OS microphone permission is checked before the already-enabled shortcut. A denied
    // permission therefore fails even if audio is already marked enabled.
    if (!permissionController.isPermissionGranted(PermissionType.MICROPHONE)) {
      DyteLogger.info("DyteSelf.enableAudio::microphone permission not granted")
      return Result.Failure(
        DyteError(
          SelfErrorCodes.Audio_Not_Permitted,
          "cannot enable audio in a $meetingType"
        )
      )
    }

    if (selfParticipant.audioEnabled) {
      // user is already publishing
      DyteLogger.info("DyteSelf.enableAudio::already enabled")
      return Result.Success(Unit)
    }

    // permission to publish
    if (!canPublishAudio()) {
      DyteLogger.info("DyteSelf.enableAudio::audio not allowed")
      return Result.Failure(DyteError(SelfErrorCodes.Audio_Not_Allowed))
    }

    DyteLogger.debug("DyteSelf::enableAudio::room joined ? $_roomJoined")
    // Unlike disableAudio, the SFU track is unmuted only when joined. Before joining, the request
    // only sets the local flag.
    if (_roomJoined) {
      // When joined, the flag is left unchanged; the WEB_SOCKET_PEER_UNMUTED handler in init sets
      // it when that message names this peer.
      sfuUtils?.unmuteSelfAudio()
      if (!isHiveMeeting) {
        roomNodeSocket.sendMessage(OutboundMeetingEventType.UN_MUTE_SELF_AUDIO, null)
      }
    } else {
      selfParticipant._audioEnabled = true
      emitEvent { onAudioUpdate(true) }
      participantController.onAudioUpdate(selfParticipant)
    }
    tracer.endTrace("self::enableAudio")
    return Result.Success(Unit)
  }

  fun canEnableScreenShare(): Boolean {
    // All three conditions must hold. With maxScreenShareCount 1 and one participant already
    // sharing, 1 < 1 is false and the request is refused. The `!!` throws if the preset has no
    // userConfig.
    if (selfParticipant.permissions.media.screenshare != DyteMediaPermission.NOT_ALLOWED &&
      selfParticipant.stageStatus != StageStatus.OFF_STAGE &&
      participantController.screenshareParticipants.count() <
      selfParticipant.permissions.userConfig?.maxScreenShareCount!!
    ) {
      return true
    } else {
      DyteLogger.info("DyteSelf.enableScreenshare not allowed")
      return false
    }
  }

  fun enableScreenshare() {
    DyteLogger.info("DyteSelf.enableScreenshare")
    // A permitted request made before the room is joined is dropped silently, with no event and no
    // error.
    if (canEnableScreenShare()) {
      if (_roomJoined) {
        screenShareMedia?.initiateScreenShare(this)
      }
    }
  }

  suspend fun disableScreenshare() {
    DyteLogger.info("DyteSelf.disableScreenshare")
    tracer.startTrace("self::disableScreenshare")
    // Called unconditionally; whether any share is active is left to screenShareMedia.
    screenShareMedia?.terminateScreenShare(this)
    tracer.endTrace("self::disableScreenshare")
  }

  fun canPublishAudio(): Boolean {
    // GROUP_CALL and AUDIO_ROOM read the preset flag alone. Other types pass the current stage
    // status to the permissions object, so the answer can change as the participant moves on or
    // off stage.
    return when (meetingType) {
      DyteMeetingType.GROUP_CALL,
      DyteMeetingType.AUDIO_ROOM -> selfParticipant.permissions.media.canPublishAudio
      else -> selfParticipant.permissions.canPublishAudio(selfParticipant.stageStatus)
    }
  }

  fun canPublishVideo(): Boolean {
    return when (meetingType) {
      DyteMeetingType.GROUP_CALL,
      DyteMeetingType.AUDIO_ROOM -> selfParticipant.permissions.media.canPublishVideo
      else -> selfParticipant.permissions.canPublishVideo(selfParticipant.stageStatus)
    }
  }

  /**
   * @return a [Result] with [Unit] in [Result.Success] if the operation succeeded
   *    * and [DyteError] in [Result.Failure].
   */
  suspend fun disableVideo(): Result<Unit, DyteError> {
    DyteLogger.info("DyteSelf.disableVideo")
    tracer.startTrace("self::disableVideo")
    val supportVideoProduction: Boolean = DyteUtils.getSupportsVideoProduction(meetingType)
    if (!supportVideoProduction) {
      val failureReason = "cannot disable video in a $meetingType"
      DyteLogger.info("DyteSelf::disableVideo::$failureReason")
      return Result.Failure(DyteError(SelfErrorCodes.Video_Prod_Not_Supported, failureReason))
    }
    if (!selfParticipant.videoEnabled) {
      DyteLogger.info("DyteSelf::disableVideo::video is already disabled")
      return Result.Success(Unit)
    }
    // Unlike audio, video state is updated locally right away in every case. The track reference
    // is also cleared, so a later enable starts without the old track.
    sfuUtils?.muteSelfVideo()
    selfParticipant._videoEnabled = false
    selfParticipant._videoTrack = null
    emitEvent { onVideoUpdate(false) }
    participantController.onVideoUpdate(selfParticipant)
    tracer.endTrace("self::disableVideo")
    return Result.Success(Unit)
  }

  fun getSelfPreview(): VideoView {
    if (!DyteUtils.getSupportsVideoProduction(meetingType)) {
      DyteLogger.warn(
        "SelfController::getSelfPreview::cannot create selfPreview in a $meetingType meeting"
      )
      throw IllegalStateException("SelfPreview not available in a $meetingType meeting")
    }
    // Throws instead of returning null, so callers must handle IllegalStateException both for
    // unsupported types and for a missing videoUtils.
    return videoUtils?.selfPreview
      ?: run {
        DyteLogger.error("SelfController::getSelfPreview::videoUtils is null")
        throw IllegalStateException("Failed to get SelfPreview")
      }
  }

  /**
   * @return a [Result] with [Unit] in [Result.Success] if the operation succeeded
   *    * and [DyteError] in [Result.Failure].
   */
  suspend fun enableVideo(): Result<Unit, DyteError> {
    DyteLogger.info("DyteSelf.enableVideo")
    tracer.startTrace("self::enableVideo")
    val supportVideoProduction: Boolean = DyteUtils.getSupportsVideoProduction(meetingType)
    if (!supportVideoProduction) {
      DyteLogger.info("DyteSelf::enableVideo::cannot enable video in a $meetingType")
      return Result.Failure(
        DyteError(
          SelfErrorCodes.Video_Prod_Not_Supported,
          "cannot enable video in a $meetingType"
        )
      )
    }

    // Same order as enableAudio: type, OS permission, already-enabled, then preset and stage
    // rules.
    if (!permissionController.isPermissionGranted(PermissionType.CAMERA)) {
      DyteLogger.info("DyteSelf.enableVideo::camera permission not granted")
      return Result.Failure(
        DyteError(
          SelfErrorCodes.Video_Not_Permitted,
          "cannot enable video in a $meetingType"
        )
      )
    }

    if (selfParticipant.videoEnabled) {
      // user is already publishing
      DyteLogger.info("DyteSelf.enableVideo::already enabled")
      return Result.Success(Unit)
    }

    // permission to publish
    if (!canPublishVideo()) {
      DyteLogger.info("DyteSelf.enableVideo::not permitted")
      return Result.Failure(DyteError(SelfErrorCodes.Video_Not_Allowed))
    }

    // The flag is set before the SFU and media calls and does not depend on _roomJoined; neither
    // call reports failure back here.
    selfParticipant._videoEnabled = true
    sfuUtils?.unmuteSelfVideo()
    mediaUtils?.resumeVideo()
    emitEvent { onVideoUpdate(true) }
    participantController.onVideoUpdate(selfParticipant)
    tracer.endTrace("self::enableVideo")
    return Result.Success(Unit)
  }

  fun setDevice(dyteAudioDevice: DyteAudioDevice) {
    DyteLogger.info("DyteSelf.setDevice.audio.${dyteAudioDevice.type.displayName}")
    // Not gated by meeting type or permissions, unlike the video setDevice; with no mediaUtils it
    // does nothing.
    mediaUtils?.setAudioDevice(dyteAudioDevice)
  }

  fun getAudioDevices(): List<DyteAudioDevice> {
    if (!DyteUtils.getSupportsAudioProduction(meetingType)) {
      DyteLogger.warn(
        "DyteSelf::getAudioDevices::audio devices not available in a $meetingType meeting"
      )
      throw IllegalStateException("AudioDevices not available in a $meetingType meeting")
    }
    // Throws for unsupported types and for missing mediaUtils, whereas getSelectedAudioDevice
    // returns null in both cases.
    return mediaUtils?.getAudioDevices()
      ?: run {
        DyteLogger.error("DyteSelf::getAudioDevices::mediaUtils is null")
        throw IllegalStateException("Failed to get AudioDevices")
      }
  }

  fun getSelectedAudioDevice(): DyteAudioDevice? {
    if (!DyteUtils.getSupportsAudioProduction(meetingType)) {
      DyteLogger.warn(
        "DyteSelf::getSelectedAudioDevice::audio devices not available in a $meetingType meeting"
      )
      return null
    }
    return mediaUtils?.getSelectedAudioDevice()
  }

  fun getVideoDevices(): List<DyteVideoDevice> {
    if (!DyteUtils.getSupportsVideoProduction(meetingType)) {
      DyteLogger.error(
        "DyteSelf::getVideoDevices::video devices not available in a $meetingType meeting"
      )
      throw IllegalStateException("Video devices not available in a $meetingType meeting")
    }
    return mediaUtils?.getVideoDevices()
      ?: run {
        DyteLogger.error("DyteSelf::getVideoDevices::mediaUtils is null")
        throw IllegalStateException("Failed to get Video devices")
      }
  }

  fun setDevice(dyteVideoDevice: DyteVideoDevice) {
    // Switching cameras needs the same publish permission as enabling video; a refusal returns
    // silently.
    if (!canPublishVideo()) {
      DyteLogger.info("DyteSelf.setDevice::not permitted")
      return
    }
    DyteLogger.info("DyteSelf.setDevice.video.${dyteVideoDevice.type.displayName}")
    mediaUtils?.setVideoDevice(dyteVideoDevice)
    // Re-reads the selection after switching, so listeners get what mediaUtils reports rather than
    // the argument. A null selection becomes a placeholder device of type UNKNOWN, so the callback
    // never receives null.
    emitEvent {
      onVideoDeviceChanged(getSelectedVideoDevice() ?: DyteVideoDevice("", VideoDeviceType.UNKNOWN))
    }
  }

  fun getSelectedVideoDevice(): DyteVideoDevice? {
    if (!DyteUtils.getSupportsVideoProduction(meetingType)) {
      DyteLogger.warn(
        "DyteSelf::getSelectedVideoDevice::video devices not available in a $meetingType meeting"
      )
      return null
    }
    return mediaUtils?.getSelectedVideoDevice()
  }

  /**
   * Every self event is followed by onUpdate with the current participant, so listeners can track
   * the whole participant from onUpdate alone. Callers that want a single onUpdate use
   * super.emitEvent.
   */
  override fun emitEvent(event: DyteSelfEventsListener.() -> Unit) {
    super.emitEvent(event)
    super.emitEvent { it.onUpdate(selfParticipant) }
  }

  private fun handleSocketServiceEvent(event: Int, payload: ByteArray?) {
    if (event == RoomEvent.KICK.id) {
      // self kicked out of meeting
      DyteLogger.info("SelfController::handleSocketServiceEvent::self kicked", mapOf("id" to selfParticipant.id))
      // The socket-service callback is not suspending while onRemovedFromMeeting is, so the
      // teardown is launched on the controller's scope. Media is disposed before the rest of the
      // teardown.
      scope.launch {
        mediaUtils?.dispose()
        onRemovedFromMeeting()
      }
    } else if (event == RoomEvent.KICK_ALL.id) {
      // self kicked out of meeting due to meeting end
      DyteLogger.info("SelfController::handleSocketServiceEvent::KICK ALL,meeting ended")
      scope.launch {
        mediaUtils?.dispose()
        onRemovedFromMeeting(true)
      }
    } else if (event == PresetEvent.UPDATE_USER_PRESET.id) {
      DyteLogger.info("SelfController::handleSocketServiceEvent::preset updated")
      // The payload is decoded with the generated ADAPTER. Each entry whose user_ids equals self's
      // userId is applied, and entries for other users are skipped.
      payload?.let { bytes ->
        val updatedPreset = UpdatePeersPresetResponse.ADAPTER.decode(bytes)
        updatedPreset.update_peers_presets.forEach { update ->
          if (update.user_ids == selfParticipant.userId) {
            DyteLogger.info("SelfController::handleSocketServiceEvent::preset update for self")
            update.patch?.let { patch ->
              DyteLogger.info("SelfController::handleSocketServiceEvent::chat patch:: $patch")
              // Only the public chat patch is applied; other parts of the patch are logged but
              // ignored. Missing fields become false, so can_send=true with text=null gives
              // canSend true and text false.
              patch.chat?.public_?.let {
                val chatPermissions = ChatPermissions(
                  canSend = it.can_send ?: false,
                  text = it.text ?: false,
                  files = it.files ?: false
                )
                // The permissions object is replaced through copy with only chat changed, and then
                // listeners receive the new permissions.
                selfParticipant.updatePermissions(selfParticipant.permissions.copy(chat = chatPermissions))
                emitEvent { onPermissionsUpdated(selfParticipant.permissions) }
              } ?: DyteLogger.info("SelfController::handleSocketServiceEvent::something is null for public chat patch")
            } ?: DyteLogger.info("SelfController::handleSocketServiceEvent::null patch update for self")
          }
        }
      } ?: DyteLogger.info("SelfController::handleSocketServiceEvent::null payload for preset update")
    }
  }
}
