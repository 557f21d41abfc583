/*
 * Chooses which keys an agent uses: all of them, or at most 50 named by ids of 1 to 40 characters.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

sealed class AgentKeysChoice {
    object All : AgentKeysChoice()
    class Only(val ids: List<String>) : AgentKeysChoice() {
        init { pre(ids.size <= 50 && ids.all { it.isNotEmpty() && it.length <= 40 }) { "at most 50 keys, by their ids" } }
    }
}
