/*
 * Pairs an agent with a level for a space, with both checked when the object is constructed.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceLevelOffer
import ai.selrira.chief.contract.pre

data class SpaceLevelStart(val agent: String, val level: String) {
    init {
        // Passes to pre only when the agent is non-empty and the level is listed in
        // SpaceLevelOffer.LEVELS.
        pre(agent.isNotEmpty() && level in SpaceLevelOffer.LEVELS) { "an agent, at a level it could have" }
    }
}
