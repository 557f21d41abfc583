/*
 * Dismisses a suggestion by calling choose with SuggestionChoice.DISMISS; it passes no project
 * key, only the project's id as the attach target.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryProject
import ai.selrira.chief.client.places.ProjectSuggestion
import ai.selrira.chief.client.places.SuggestionChoice

suspend fun ProjectsModel.matchBoxDismissSuggestion(suggestion: ProjectSuggestion, project: MemoryProject) =
    choose(suggestion, SuggestionChoice.DISMISS, attachTo = project.id)
