/*
 * Fetches the project list with one direct call to the API.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectsApi

suspend fun listRead(api: ProjectsApi) = api.list()
