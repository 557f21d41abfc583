/*
 * Runs the folders note read through placeAttempt, which yields the PlaceRead that projectsLoad
 * checks.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectsApi
import ai.selrira.chief.places.placeAttempt

suspend fun foldersPlaceAttempt(api: ProjectsApi) = placeAttempt { foldersNoteRead(api) }
