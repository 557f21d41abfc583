/*
 * Fetches the folders note with a single direct call to the API.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectsApi

suspend fun foldersNoteRead(api: ProjectsApi) = api.foldersNote()
