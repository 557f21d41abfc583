package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.revoke

/** Revoke one agent: one facility call retiring it; the reply ([AgentsWords.revoked]) counts
 *  the capabilities the call took back. */
public suspend fun ChiefApi.revoke(agent: AgentSummary, revokeCaps: Boolean, standing: Boolean): String {
    // revokeCaps decides whether capabilities are taken back. standing only shapes the reply.
    val revoked = agentsPlace.revoke(
        agent = agent.id,
        revokeCaps = revokeCaps,
    )
    // A null revokedCaps counts as zero, so the reply always carries a number.
    return AgentsWords.revoked(agent.handle, standing, revoked.revokedCaps ?: 0)
}
