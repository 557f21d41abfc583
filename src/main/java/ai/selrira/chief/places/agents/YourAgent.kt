package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentRowView
import ai.selrira.chief.client.places.SystemAgent
import ai.selrira.chief.client.places.SystemKey

/**
 * A row of the Agents list: a dispatched job or a system's agent, each
 * with its own key.
 */
sealed class YourAgent {
    abstract val key: String
    /**
     * Job keys are "job:" plus the row's ref; system keys come from systemAgentRef.
     */
    class Job(val row: AgentRowView) : YourAgent() { override val key: String get() = "job:${row.ref}" }
    class System(
        val system: SystemKey,
        val agent: SystemAgent,
    ) : YourAgent() { override val key: String get() = systemAgentRef(system, agent) }
}
