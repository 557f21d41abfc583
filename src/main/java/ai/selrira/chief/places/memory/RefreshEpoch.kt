package ai.selrira.chief.places.memory

suspend fun ProjectsModel.refreshEpoch(epoch: Long) {
    // The finally block runs even if refreshOpen throws or is cancelled.
    try {
        refreshOpen()
    } finally {
        // Only the latest refresh clears the flag.
        if (epoch == generation) setRefreshing(false)
    }
}
