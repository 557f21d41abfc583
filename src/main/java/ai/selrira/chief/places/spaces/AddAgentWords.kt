package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.ChatBringable
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check

/**
 * How an agent is described in the Add flow: the agent's own place line,
 * or a fallback chosen from its kind.
 */
object AddAgentWords {

    /** One line describing what [agent] does here. */
    fun line(agent: ChatBringable): String {
        // A non-null placeLine is used as given, even when empty, and then reaches the check
        // below. The kind decides the fallback only when placeLine is null. Standing agents differ
        // only in whether they accept messages.
        val words = agent.placeLine ?: if (agent.kind == "standing") {
            if (agent.acceptsMessages) "Answers when mentioned" else "Updates only"
        } else {
            // Any agent that is not standing gets this fallback.
            "Reads and posts here; finds mentions when it checks"
        }
        // Every agent row has a sentence to show.
        check(
            ContractKind.POSTCONDITION,
            words.isNotEmpty(),
        ) { "words" }
        return words
    }

    /**
     * The reason to be cautious before adding a system agent, or null when
     * there is none.
     */
    fun warned(agent: ChatBringable): String? =
        if (agent.systemAgent && agent.warnings.isNotEmpty()) agent.warnings.joinToString(" ") else null
}
