package ai.selrira.chief.places.spaces

import ai.selrira.chief.contract.pre

/** The store key an agent's level is held under, per Space. */
fun levelHeldKey(spaceId: String, agent: String): String {
    pre(spaceId.isNotEmpty() && agent.isNotEmpty()) { "a space and an agent" }
    // Agent is lowercased, so "Bob" in space "s1" maps to "level:s1:bob".
    return "level:$spaceId:${agent.lowercase()}"

}
