// Part of the stand-in Chief server (see StandInServer.kt): what it answers for spaces and the work board (jobs SP).
package stubs

internal fun registerSpaces(server: StandInServer) {
}
