package ai.selrira.chief.places.memory

/** Loads more memory views. */
internal suspend fun moreViews(model: MemoryModel) {
    // Suspends until model.moreViews returns, so callers need a coroutine.
    model.moreViews()
}
