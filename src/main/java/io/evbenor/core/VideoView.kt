package io.evbenor.core

import io.evbenor.webrtc.VideoStreamTrack

/** A view that shows one video track; the JVM platform has no screen, so it only holds the track. */
class VideoView(var track: VideoStreamTrack? = null)
