package ai.selrira.chief.client.places

import kotlinx.serialization.json.JsonElement

/**
 * What `agent.wake` answers. [delivery] is the read's own word for the way the cycle left.
 * [holdReason] is the name of the gate that kept it home.
 */
class AgentWake(
    val delivery: String?,
    val holdReason: String?,
    private val cycle: JsonElement?,
) {
    /** The run read from the wake's cycle, if one ran. */
    val run: AgentRun? get() = cycle?.let { AgentRun.of(it) }
}
