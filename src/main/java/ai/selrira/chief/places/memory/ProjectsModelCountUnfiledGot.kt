/*
 * Requests an unfiled summary with limit 50 from the API inside placeAttempt.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectsApi
import ai.selrira.chief.places.placeAttempt

internal suspend fun countUnfiledGot(api: ProjectsApi): Any? = placeAttempt { api.unfiled(limit = 50, summary = true) }
