// Part of the stand-in Chief server (see StandInServer.kt): what it answers for agents, computers and runs (jobs AG).
package stubs

internal fun registerAgents(server: StandInServer) {
}
