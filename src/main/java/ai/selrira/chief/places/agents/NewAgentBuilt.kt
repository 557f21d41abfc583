package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentSetupReview
import ai.selrira.chief.contract.pre

/** What building a new agent produced. */
class NewAgentBuilt(
    /** The words it was built from. */
    val words: String,
    val review: AgentSetupReview,
    /** Whether it was asked. */
    val asked: Boolean,
) {
    init {
        // The words must be non-blank, and the review must not update an existing agent.
        pre(words.isNotBlank()) { "the words it was built from" }
        // A new agent's draft never updates an existing agent.
        pre(!review.updatesAgent) { "a new agent's draft" }
    }
}
