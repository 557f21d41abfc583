/*
 * Removes a member through the api, then returns a reply naming them.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceMember
import ai.selrira.chief.client.places.SpacesApi

/**
 * Remove a member from the space.
 */
internal suspend fun removeMemberReply(api: SpacesApi, space: String, who: SpaceMember): String {
    // If this call throws, no reply is returned.
    api.setMember(space, who.id, null, true)
    return "${who.name} is out of the space."
}
