package ai.selrira.chief.places.memory

/**
 * Read the assistant's suggestions.
 */
internal suspend fun ProjectsModel.loadSuggestions() = readSuggestions()
