/*
 * Refreshes suggestions by delegating entirely to the model's readSuggestions.
 */
package ai.selrira.chief.places.memory

suspend fun ProjectsModel.refreshSuggestions() {
    readSuggestions()
}
