package ai.selrira.chief.places.spaces

/** Follow-up step of a memory change; it does nothing. */
suspend fun setMemoryDone() {
}
