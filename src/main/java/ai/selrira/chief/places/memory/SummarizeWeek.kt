package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectsApi
import ai.selrira.chief.places.placeAttempt

/**
 * Asks the weekly summary
 */
suspend fun summarizeWeek(api: ProjectsApi) = placeAttempt { api.week() }
