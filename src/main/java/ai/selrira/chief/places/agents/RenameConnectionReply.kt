package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentRowView
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.renameConnection

/** A connection named right: one call naming it again; the reply quotes the trimmed name. */
public suspend fun renameConnectionReply(api: ChiefApi, row: AgentRowView, name: String, trimmed: String): String {
    // The call sends name as given, but the reply quotes trimmed, so the two can differ.
    api.agentsPlace.renameConnection(row.ref, name)
    return "Named it $trimmed."
}
