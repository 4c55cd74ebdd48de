/*
 * Caches the platform's camera and microphone answers. init reads the grants the platform already
 * holds. askPermissions requests only the types the meeting wants, stores each answer, and calls
 * exactly one of its two callbacks. isPermissionGranted reads the cache alone and never asks the
 * platform itself.
 */
package io.evbenor.core.controllers

import java.util.concurrent.ConcurrentHashMap

interface IPermissionController {
    suspend fun askPermissions(
        hasAudio: Boolean,
        hasVideo: Boolean,
        onPermissionsGranted: () -> Unit,
        onPermissionsDenied: () -> Unit,
    )

    fun isPermissionGranted(type: PermissionType): Boolean
}

/** Keeps what the platform answered for camera and microphone. */
class PermissionController(private val parent: Controller) : IPermissionController {
    /**
     * A concurrent map lets init, askPermissions and readers run on different threads.
     */
    private val granted = ConcurrentHashMap<PermissionType, Boolean>()

    /** Reads the grants the platform already holds. */
    fun init() {
        PermissionType.entries.forEach {
            granted[it] = parent.platformUtilsProvider.platformUtils.isPermissionGranted(it)
        }
    }

    /** Asks the platform for the media the meeting wants; granted only when all of them are. */
    override suspend fun askPermissions(
        hasAudio: Boolean,
        hasVideo: Boolean,
        onPermissionsGranted: () -> Unit,
        onPermissionsDenied: () -> Unit,
    ) {
        // hasAudio true with hasVideo false gives only MICROPHONE; the camera is neither asked for
        // nor re-read.
        val wanted = listOfNotNull(
            PermissionType.MICROPHONE.takeIf { hasAudio },
            PermissionType.CAMERA.takeIf { hasVideo },
        )
        wanted.forEach { granted[it] = parent.platformUtilsProvider.platformUtils.requestPermission(it) }
        // A granted microphone calls onPermissionsGranted even if the camera is denied. With both
        // flags false, the list is empty and all() is true, so the granted callback runs without
        // asking.
        if (wanted.all { granted[it] == true }) onPermissionsGranted() else onPermissionsDenied()
    }

    /**
     * A type that was never stored, as before init, counts as not granted.
     */
    override fun isPermissionGranted(type: PermissionType): Boolean = granted[type] == true
}
