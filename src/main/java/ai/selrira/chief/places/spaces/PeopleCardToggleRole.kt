package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceMember

///Grant or reverse a member's admin. `!member.admin` flips whatever is in force, so this is
/// the same call for granting and for standing down.
internal suspend fun toggleMemberRole(model: SpacesModel, member: SpaceMember, space: String) {
    // The flip reads this member value, so a stale copy inverts a stale role.
    model.setRole(member, !member.admin, space)
}
