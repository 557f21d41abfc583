package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/**
 * An org an agent can be hired under: its id, its name, whether it is personal and whether the
 * caller is an admin in it.
 */
class AgentOwner(
    val id: String,
    val name: String,
    val personal: Boolean,
    val admin: Boolean,
) {
    init {
        // AgentOwners.of skips ids that are empty or longer than 64 before building, so only
        // direct construction trips this check.
        pre(id.isNotEmpty() && id.length <= 64) { "an org is named by its id" }
        pre(name.isNotEmpty()) { "an org has a name" }
    }
}
