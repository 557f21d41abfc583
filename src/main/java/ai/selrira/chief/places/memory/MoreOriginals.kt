package ai.selrira.chief.places.memory

/** Loads more originals. */
internal suspend fun moreOriginals(model: MemoryModel) {
    // Suspends until model.moreOriginals returns, so callers need a coroutine.
    model.moreOriginals()
}
