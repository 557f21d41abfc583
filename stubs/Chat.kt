// Part of the stand-in Chief server (see StandInServer.kt): what it answers for the conversation list, waiting and activity (jobs CH1-CH10, CH34-CH38).
package stubs

internal fun registerChat(server: StandInServer) {
}
