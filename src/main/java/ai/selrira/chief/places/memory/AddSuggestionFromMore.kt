/*
 * Adds a suggestion through the same choose call, ADD choice and key as addSuggestion.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectSuggestion
import ai.selrira.chief.client.places.SuggestionChoice

suspend fun ProjectsModel.addSuggestionFromMore(suggestion: ProjectSuggestion, key: String) =
    choose(suggestion, SuggestionChoice.ADD, key = key)
