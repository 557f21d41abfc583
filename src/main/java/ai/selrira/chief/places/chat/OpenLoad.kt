package ai.selrira.chief.places.chat

/** Load the opened thread. */
suspend fun openLoad(opened: ChatThread) {
    // Suspends until the thread's load returns; exceptions reach the caller.
    opened.load()
}
