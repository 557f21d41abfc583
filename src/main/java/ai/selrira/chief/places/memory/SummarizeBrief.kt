package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectsApi
import ai.selrira.chief.places.placeAttempt

/**
 * Asks the brief
 */
suspend fun summarizeBrief(api: ProjectsApi) =
    placeAttempt { api.brief() }
