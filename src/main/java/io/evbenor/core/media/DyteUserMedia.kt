/*
 * Declares capture, screen-share and cleanup operations for media, and the companion forwards each
 * of them to a single platform instance from the top-level getUserMedia factory. Callers can
 * therefore use DyteUserMedia's methods directly without holding an instance. The companion also
 * keeps a screen-share track flag and a string flow for observers.
 */
package io.evbenor.core.media

import io.evbenor.core.controllers.SelfController
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamConstraintsBuilder
import kotlinx.coroutines.flow.MutableSharedFlow

interface DyteUserMedia {
    suspend fun getUserMedia(streamConstraints: MediaStreamConstraintsBuilder.() -> Unit = {}): MediaStream?

    fun cleanupDisplay()

    @Suppress("EmptyFunctionBlock")
    fun markScreenShareToStopAutomatically() {}

    fun initiateScreenShare(selfController: SelfController)

    suspend fun terminateScreenShare(selfController: SelfController)
    fun getScreenShareMediaStream(): MediaStream?

    companion object : DyteUserMedia {
        // Platform implementation from the top-level factory, not the member getUserMedia
        private val delegate: DyteUserMedia = io.evbenor.core.media.getUserMedia()

        var ssVideoTrackAvailable = false
        // It is created with no replay or buffer, so values emitted while nothing collects are
        // lost.
        val observer: MutableSharedFlow<String> = MutableSharedFlow()

        override fun cleanupDisplay() = delegate.cleanupDisplay()
        override fun getScreenShareMediaStream(): MediaStream? = delegate.getScreenShareMediaStream()
        override suspend fun getUserMedia(streamConstraints: MediaStreamConstraintsBuilder.() -> Unit) =
            delegate.getUserMedia(streamConstraints)

        override fun initiateScreenShare(selfController: SelfController) =
            delegate.initiateScreenShare(selfController)

        override fun markScreenShareToStopAutomatically() =
            delegate.markScreenShareToStopAutomatically()

        override suspend fun terminateScreenShare(selfController: SelfController) =
            delegate.terminateScreenShare(selfController)
    }
}
