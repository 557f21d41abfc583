/*
 * Dismisses a suggestion by calling choose with DISMISS, passing neither a key nor a given value.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectSuggestion
import ai.selrira.chief.client.places.SuggestionChoice

suspend fun ProjectsModel.dismissSuggestion(suggestion: ProjectSuggestion) =
    choose(suggestion, SuggestionChoice.DISMISS)
