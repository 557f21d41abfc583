/*
 * Suspends on the projects API's collaborators call and returns its result unchanged.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectsApi

suspend fun fetchCollaborators(api: ProjectsApi) = api.collaborators()
