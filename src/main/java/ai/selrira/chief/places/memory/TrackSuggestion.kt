/*
 * Tracks a suggestion by calling choose with the TRACK choice and the given string, not a key.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectSuggestion
import ai.selrira.chief.client.places.SuggestionChoice

suspend fun ProjectsModel.trackSuggestion(suggestion: ProjectSuggestion, given: String) =
    choose(suggestion, SuggestionChoice.TRACK, given = given)
