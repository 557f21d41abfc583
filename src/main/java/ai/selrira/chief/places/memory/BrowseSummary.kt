package ai.selrira.chief.places.memory

/** Browses the given source summary. */
internal suspend fun browseSummary(model: MemoryModel, summary: MemorySourceSummary) {
    // Suspends until model.browse returns, so callers need a coroutine.
    model.browse(summary)
}
