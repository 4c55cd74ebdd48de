/*
 * Implements the platform contract for the JVM. The provider builds its three parts once and
 * passes the OS name to the media utilities in init. Permissions are fixed by constructor flags.
 * Connectivity changes arrive only when the host calls connectivityChanged, and previews are
 * recorded so that destroyAll can detach them.
 */
package io.evbenor.core.platform

import io.evbenor.core.VideoView
import io.evbenor.core.controllers.Controller
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.media.DyteCommonMediaUtils
import io.evbenor.core.observability.DyteLogger
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The JVM platform. It has no permission dialog: a permission is granted when the constructor
 * says so. Its media come from the webrtc device layer.
 */
class JvmPlatformUtilsProvider(
    cameraPermission: Boolean = true,
    microphonePermission: Boolean = true,
) : IDytePlatformUtilsProvider {
    override val platformUtils = JvmPlatformUtils(cameraPermission, microphonePermission)
    override val mediaUtils: IDyteMediaUtils =
        DyteCommonMediaUtils(forceSoftwareEncoder = true, forceSoftwareDecoder = true)
    /**
     * Reads its tracks from this same mediaUtils, so previews show the media that it holds.
     */
    override val videoUtils: IDyteVideoUtils = JvmVideoUtils(mediaUtils)

    override fun init(controller: Controller) {
        mediaUtils.setPlatform(platformUtils.osName)
    }
}

class JvmPlatformUtils(
    private val cameraPermission: Boolean,
    private val microphonePermission: Boolean,
) : IDytePlatformUtils {
    private val connectivityListeners = CopyOnWriteArrayList<() -> Unit>()

    override val osName: String = System.getProperty("os.name")
    override val osVersion: String = System.getProperty("os.version")

    /** Logs an uncaught exception before the handler that was there before sees it. */
    override fun listenForCrashes() {
        // The earlier handler is kept and called after logging. Calling listenForCrashes twice
        // therefore logs each crash twice and still reaches the first handler.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            DyteLogger.error("uncaught exception in ${thread.name}", e as? Exception ?: Exception(e))
            previous?.uncaughtException(thread, e)
        }
    }

    /**
     * This when is used as an expression with no else branch, so every PermissionType needs a
     * branch here.
     */
    override fun isPermissionGranted(type: PermissionType): Boolean =
        when (type) {
            PermissionType.CAMERA -> cameraPermission
            PermissionType.MICROPHONE -> microphonePermission
        }

    /**
     * There is no dialog, so asking gives the same fixed answer as checking.
     */
    override fun requestPermission(type: PermissionType): Boolean = isPermissionGranted(type)

    override fun addConnectivityListener(onChange: () -> Unit) {
        connectivityListeners.add(onChange)
    }

    /** The host tells the library that the network changed. */
    fun connectivityChanged() {
        // Iteration runs over a snapshot, so a listener added while listeners run is not called
        // until the next change.
        connectivityListeners.forEach { it() }
    }
}

/** Self previews; destroyAll detaches them from their tracks. */
class JvmVideoUtils(private val mediaUtils: IDyteMediaUtils) : IDyteVideoUtils {
    private val views = CopyOnWriteArrayList<VideoView>()

    /**
     * Every read builds a new view on the current video track and records it, so two reads give
     * two views, and destroyAll detaches both.
     */
    override val selfPreview: VideoView
        get() = VideoView(mediaUtils.getVideoTrack()).also { views.add(it) }

    override fun destroyAll() {
        views.forEach { it.track = null }
        views.clear()
    }
}
