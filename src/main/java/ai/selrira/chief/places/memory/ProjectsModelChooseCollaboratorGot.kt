/*
 * Sends one suggested person's collaborator choice to the projects API, passing only the
 * suggestion's key and the nullable same value.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.CollaboratorChoice
import ai.selrira.chief.client.places.CollaboratorSuggestion
import ai.selrira.chief.client.places.ProjectsApi

internal suspend fun chooseCollaboratorGot(source: ProjectsApi, person: CollaboratorSuggestion, choice: CollaboratorChoice, same: String?): Any? =
    source.chooseCollaborator(person.key, choice, same)
