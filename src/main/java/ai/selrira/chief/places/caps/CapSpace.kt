package ai.selrira.chief.places.caps

import ai.selrira.chief.client.OrgIds
import ai.selrira.chief.contract.pre

/**
 A thing that holds caps.

 [org] is null when the space belongs to no org.
 */
data class CapSpace(
    val id: String,
    val name: String,
    val org: String?,
) {
    init {
        pre(org == null || OrgIds.valid(org)) { "an org by its id" }
        // An id is 1 to 200 characters, none of them whitespace.
        pre(id.length in 1..200 && id.none { it.isWhitespace() }) { "a space, by its id" }
        // Unlike the id, a name may hold whitespace; it fails only when empty or all blank.
        pre(name.isNotBlank()) { "a space has a name" }
    }
}
