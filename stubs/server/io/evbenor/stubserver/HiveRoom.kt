// Stand-in for the meeting backend's hive rooms, over the socket service.
package io.evbenor.stubserver

internal fun StubServer.installHiveRoom() {
}
