/*
 * Loads the takeaways for the opened project's key, running the API call through placeAttempt in
 * the caller's scope.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectsApi
import ai.selrira.chief.places.placeAttempt

import kotlinx.coroutines.CoroutineScope

/**
 * The function returns whatever placeAttempt returns.
 */
suspend fun CoroutineScope.takeawaysPage(
    api: ProjectsApi,
    opening: ProjectsRoute.Project,
) = placeAttempt { api.takeaways(opening.key) }
