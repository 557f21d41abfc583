package ai.selrira.chief.places.memory

/** Runs the find action again. */
internal suspend fun findViewsRetry(model: MemoryModel) {
    // Same call as findViews and findViewsReload; only the name differs.
    model.findViews()
}
