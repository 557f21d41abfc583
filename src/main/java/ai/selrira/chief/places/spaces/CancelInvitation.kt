package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceInvite
import ai.selrira.chief.client.places.SpacesApi

/**
 * Cancel a pending invitation.
 * Returns the line to report; empty when [quiet].
 */
suspend fun cancelInvitation(api: SpacesApi, invite: SpaceInvite, quiet: Boolean): String {
    // The call runs even when quiet; quiet only suppresses the report line.
    api.cancelInvite(invite.id)
    return if (quiet) "" else "Cancelled the invitation to ${invite.name}."
}
