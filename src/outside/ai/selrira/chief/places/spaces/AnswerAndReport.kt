package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceInvitation
import ai.selrira.chief.client.places.SpacesApi
import kotlin.jvm.internal.Ref

/**
 * Answer [invitation]; the engine's answer is stored in [joined]. Returns the
 * outcome line to report.
 */
internal suspend fun answerAndReport(
    joined: Ref.ObjectRef<SpacesViewModel.InvitedSpace?>,
    api: SpacesApi,
    invitation: SpaceInvitation,
    accept: Boolean,
): String {
    // Stored before building the line; the wording follows accept, not the engine's answer.
    joined.element = api.answerInvitation(invitation.id, accept)
    return if (accept) "You joined ${invitation.spaceName}." else "Declined. ${invitation.spaceName} isn't in your spaces."
}
