/*
 * Pairs each agent state with its pill words and tone; Waiting is the only state that is a class
 * with a count, while the other six are single shared objects.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.PillTone

/** An agent's state, with the words and tone of its pill. */
sealed class AgentStatus(val words: String, val tone: PillTone) {
    object Running : AgentStatus("Running", PillTone.INFO)
    /**
     * The count does not change the words. Equality is by identity, so two Waiting values with the
     * same count are not equal.
     */
    class Waiting(val count: Int) : AgentStatus("Waiting", PillTone.WAITING)
    object NeedsMachine : AgentStatus("Needs a machine", PillTone.WARN)
    object Held : AgentStatus("Held", PillTone.WARN)
    object Failed : AgentStatus("Failed", PillTone.BAD)
    object Idle : AgentStatus("Idle", PillTone.PLAIN)
    object Paused : AgentStatus("Paused", PillTone.PLAIN)
}
