/*
 * Adds a suggestion by calling choose with SuggestionChoice.ADD, passing the project's own id both
 * as the project key and as the attach target.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryProject
import ai.selrira.chief.client.places.ProjectSuggestion
import ai.selrira.chief.client.places.SuggestionChoice

suspend fun ProjectsModel.matchBoxAddSuggestion(
    suggestion: ProjectSuggestion,
    project: MemoryProject,
) = choose(suggestion, SuggestionChoice.ADD, projectKey = project.id, attachTo = project.id)
