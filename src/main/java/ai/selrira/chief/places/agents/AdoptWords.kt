package ai.selrira.chief.places.agents

import ai.selrira.chief.contract.pre

object AdoptWords {

    /** The question asked before making a found agent Chief-managed. */
    fun question(name: String): String {
        // An empty name would leave "Make  Chief-managed?" with no one named in it.
        pre(name.isNotEmpty()) { "the agent's name" }
        return "Make ${name} Chief-managed?"
    }
}
