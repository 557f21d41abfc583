// Part of the stand-in Chief server (see StandInServer.kt): what it answers for memory, projects, the world and filing (jobs ME, WO1-WO2).
package stubs

internal fun registerMemory(server: StandInServer) {
}
