package ai.selrira.chief.client.places

/**
 * One thrown out, and what went with it.
 */
class AgentRevoked(
    /** When it left. */
    val revokedAt: String?,
    /** How many grants went with it. */
    val grants: Int?,
    /** How many capabilities went with it. */
    val revokedCaps: Int?,
)
