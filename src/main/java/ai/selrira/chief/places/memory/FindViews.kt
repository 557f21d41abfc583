package ai.selrira.chief.places.memory

/** Looks for memory views. */
internal suspend fun findViews(model: MemoryModel) {
    // Suspends until model.findViews returns, so callers need a coroutine.
    model.findViews()
}
