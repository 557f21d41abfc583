package ai.selrira.chief.client.places

import kotlinx.serialization.json.JsonElement

// What the roster returned: the agents, the org-wide pause state, the connect addresses and the
// page's overview.
class AgentList(
    val agents: List<AgentSummary>,
    val pausedAll: JsonElement?,
    val connect: AgentConnectAddresses?,
    val overview: AgentsOverview?,
)
