package ai.selrira.chief.places.chat

/** Reveals the given blocker in the thread, leaving the flag argument at its default. */
internal suspend fun revealBlocker(
  thread: ChatThread,
  blocker: String,
) {
  // Any exception from reveal propagates to the caller, since nothing here catches it.
  thread.reveal(blocker)
}
