/*
 * Runs the list read through placeAttempt, and projectsLoad awaits this result concurrently.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectsApi
import ai.selrira.chief.places.placeAttempt

suspend fun listPlaceAttempt(api: ProjectsApi) = placeAttempt { listRead(api) }
