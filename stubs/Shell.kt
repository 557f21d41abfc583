// Part of the stand-in Chief server (see StandInServer.kt): what it answers for the start, sign-in, settings, account menu, push and widget (jobs SH).
package stubs

internal fun registerShell(server: StandInServer) {
}
