package ai.selrira.chief.places.spaces

import ai.selrira.chief.contract.pre

/** What a held space says: its ids, its name and its title, each word kept to 200 characters. */
data class HeldSpaceWords(val space: String, val discussion: String, val name: String, val title: String?) {
    init {
        pre(space.isNotEmpty() && discussion.isNotEmpty() && name.isNotEmpty()) { "ids and a name" }
        pre(name.length <= 200 && (title?.length ?: 0) <= 200) { "words short enough to keep" }
    }

    companion object {
        /**
         * Cutting to 200 here keeps over-long words within the constructor's rule, but an empty id
         * or name still fails.
         */
        fun of(space: String, discussion: String, name: String, title: String?) =
            HeldSpaceWords(space, discussion, name.take(200), title?.take(200))
    }
}
