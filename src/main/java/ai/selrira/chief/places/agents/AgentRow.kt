package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentRun
import ai.selrira.chief.client.places.AgentSummary

// One agent as a row: its summary, status and detail, what it is waiting on,
// and its live run if there is one.
class AgentRow(
    val agent: AgentSummary,
    val status: AgentStatus,
    val detail: String,
    val waiting: List<*>,
    val live: AgentRun?,
) {
    /**
     * A row's id is its agent's id, so rows for the same agent share it.
     */
    val id: String get() = agent.id
}
