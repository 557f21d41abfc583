package ai.selrira.chief.client.places

/**
 * The result of sending team invites: how many were sent and, when known, how many
 * are left.
 */
data class TeamInvited(val sent: Int, val left: Int?)
