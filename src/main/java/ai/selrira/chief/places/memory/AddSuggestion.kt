/*
 * Adds a suggestion by calling the model's choose with the ADD choice and its key.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectSuggestion
import ai.selrira.chief.client.places.SuggestionChoice

suspend fun ProjectsModel.addSuggestion(suggestion: ProjectSuggestion, key: String) =
    choose(suggestion, SuggestionChoice.ADD, key = key)
