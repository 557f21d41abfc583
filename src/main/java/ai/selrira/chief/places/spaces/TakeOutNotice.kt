/*
 * Removes an agent from one space through an agents API built on the spaces API's tools.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.SpacesApi
import ai.selrira.chief.client.places.spaces

/** Take the agent out of a space. */
suspend fun takeOutNotice(api: SpacesApi, agent: String, space: String): String {
    AgentsPlaceApi(api.tools).spaces(agent, remove = listOf(space))
    // Empty text means there is no notice.
    return ""
}
