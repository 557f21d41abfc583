// Part of the stand-in Chief server (see StandInServer.kt): what it answers for a conversation: messages, composer, cards and work (jobs CH11-CH33).
package stubs

internal fun registerThread(server: StandInServer) {
}
