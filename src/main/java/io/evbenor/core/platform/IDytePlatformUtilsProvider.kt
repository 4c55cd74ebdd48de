/*
 * Declares what the library needs from the platform it runs on. A provider bundles three parts:
 * platform utilities for OS facts, crash hooks, permissions and connectivity; media utilities for
 * local streams, tracks, screen share and device choice; and video utilities for the self preview.
 * init hands the provider the controller.
 */
package io.evbenor.core.platform

import io.evbenor.core.VideoView
import io.evbenor.core.controllers.Controller
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.controllers.SelfController
import io.evbenor.core.models.DyteAudioDevice
import io.evbenor.core.models.DyteVideoDevice
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.VideoStreamTrack

/** What the library needs from the platform it runs on. */
interface IDytePlatformUtilsProvider {
    val platformUtils: IDytePlatformUtils
    val mediaUtils: IDyteMediaUtils
    val videoUtils: IDyteVideoUtils

    fun init(controller: Controller)
}

interface IDytePlatformUtils {
    val osName: String
    val osVersion: String

    fun listenForCrashes()

    /**
     * Only checks the current state, while requestPermission is the call that may ask the user.
     */
    fun isPermissionGranted(type: PermissionType): Boolean

    /** Asks the user for [type]; answers whether it is granted. */
    fun requestPermission(type: PermissionType): Boolean

    /** Calls [onChange] when the device's network connectivity changes. */
    fun addConnectivityListener(onChange: () -> Unit)
}

interface IDyteMediaUtils {
    fun setPlatform(platform: String)

    fun getVideoTrack(): VideoStreamTrack?

    fun getVideoStream(): MediaStream?

    fun getAudioStream(): MediaStream?

    fun createAudioTrack(): AudioStreamTrack?

    fun createVideoTrack(): VideoStreamTrack?

    fun cleanupScreenshare()

    /**
     * Pairs the screen-share track with the stream that carries it. Null means no share stream is
     * returned.
     */
    fun getScreenShareStream(selfController: SelfController): Pair<VideoStreamTrack, MediaStream>?

    fun dispose()

    fun switchCamera(deviceId: String?)

    fun resumeVideo()

    fun setAudioDevice(device: DyteAudioDevice)

    fun getAudioDevices(): List<DyteAudioDevice>

    fun getSelectedAudioDevice(): DyteAudioDevice?

    fun getVideoDevices(): List<DyteVideoDevice>

    fun setVideoDevice(device: DyteVideoDevice)

    fun getSelectedVideoDevice(): DyteVideoDevice?
}

/**
 * selfPreview is a property, so an implementation may build a fresh view on each read, as the JVM
 * one does. destroyAll undoes the views built so far.
 */
interface IDyteVideoUtils {
    val selfPreview: VideoView

    fun destroyAll()
}
