/*
 * Tracks a suggestion with SuggestionChoice.TRACK, passing the caller's text as the track line and
 * the project's id as the attach target, with no project key.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryProject
import ai.selrira.chief.client.places.ProjectSuggestion
import ai.selrira.chief.client.places.SuggestionChoice

suspend fun ProjectsModel.matchBoxTrackSuggestion(suggestion: ProjectSuggestion, text: String, project: MemoryProject) =
    choose(suggestion, SuggestionChoice.TRACK, trackLine = text, attachTo = project.id)
