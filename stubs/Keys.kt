// Part of the stand-in Chief server (see StandInServer.kt): what it answers for connections, access, account, organisations, first session and manage (jobs KE, AC, WO3-WO4).
package stubs

internal fun registerKeys(server: StandInServer) {
}
