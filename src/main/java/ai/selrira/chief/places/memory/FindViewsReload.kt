package ai.selrira.chief.places.memory

/** Looks for memory views again. */
internal suspend fun findViewsReload(model: MemoryModel) {
    // Same call as findViews and findViewsRetry; only the name differs.
    model.findViews()
}
