/*
 * Changes one member's role in a space, then returns a notice that names that member.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceMember
import ai.selrira.chief.client.places.SpacesApi

/** Promote to admin or demote to member. */
suspend fun setRoleNotice(
    api: SpacesApi,
    space: String,
    member: SpaceMember,
    admin: Boolean,
): String {
    // If this call throws, no notice is returned.
    api.setMember(space, member.id, if (admin) "admin" else "member")
    return if (admin) "${member.name} runs the space with you now."
    else "${member.name} is a member now."
}
