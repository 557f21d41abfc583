/*
 * Suspends on the projects API's suggestions call and returns its result unchanged.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectsApi

suspend fun fetchSuggestions(api: ProjectsApi) = api.suggestions()
