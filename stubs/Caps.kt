// Part of the stand-in Chief server (see StandInServer.kt): what it answers for caps (jobs CP).
package stubs

internal fun registerCaps(server: StandInServer) {
}
