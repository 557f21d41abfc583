/*
 * Adds a suggestion with SuggestionChoice.ADD, using a caller-supplied project key while still
 * attaching it to the given project's id.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryProject
import ai.selrira.chief.client.places.ProjectSuggestion
import ai.selrira.chief.client.places.SuggestionChoice

suspend fun ProjectsModel.matchBoxAddWithKey(suggestion: ProjectSuggestion, key: String, project: MemoryProject) =
    choose(suggestion, SuggestionChoice.ADD, projectKey = key, attachTo = project.id)
