package ai.selrira.chief.places.memory

/** Recounts the unfiled items. */
suspend fun ProjectsModel.takeBack() {
  // Tracked summaries are not refreshed by this call.
  countUnfiled()
}
