// Stand-in for the meeting backend's chat rooms and channels.
package io.evbenor.stubserver

internal fun StubServer.installChatRoom() {
}
