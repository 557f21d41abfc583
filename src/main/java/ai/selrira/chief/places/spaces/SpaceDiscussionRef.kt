package ai.selrira.chief.places.spaces

import ai.selrira.chief.contract.pre

/** A space and one of its discussions; both must be non-empty. */
data class SpaceDiscussionRef(val space: String, val discussion: String) {
    init {
        // Either part empty fails construction, though whitespace-only strings still pass.
        pre(space.isNotEmpty() && discussion.isNotEmpty()) {
            "a space and one of its discussions"
        }
    }

    /** Whether this points at the space's "main" discussion. */
    val isMain: Boolean get() = discussion == "main"
}
