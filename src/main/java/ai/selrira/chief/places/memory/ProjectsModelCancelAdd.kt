package ai.selrira.chief.places.memory

/** Abandon adding and reload the project list when there is a source. */
internal suspend fun ProjectsModel.cancelAdd() {
    // With no source, nothing is reloaded and the call returns at once.
    source?.let { reloadList() }
}
