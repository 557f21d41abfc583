package ai.selrira.chief.places.chat

/** Runs a row action. */
internal suspend fun runSidebarAction(act: suspend () -> Unit) {
    // Runs in the caller's coroutine, so a failure in act reaches the caller.
    act()
}
