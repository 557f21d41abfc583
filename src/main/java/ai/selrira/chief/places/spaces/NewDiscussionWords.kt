package ai.selrira.chief.places.spaces

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

/**
 * The words of the new-discussion screen — precondition-guarded so a blank name is a
 * failed contract, not a sentence half-built.
 */
internal object NewDiscussionWords {

    fun title(space: String): String {
        pre(space.isNotBlank()) { "a space's name" }
        return "New discussion in $space"
    }

    fun subtitle(space: String): String {
        // The sentence does not use [space]; a blank name is still rejected.
        pre(space.isNotBlank()) { "a space's name" }
        return "A separate thread in this space. Everyone in the space can see it."
    }

    /**
     * "A, B, C, D and 3 more are in Team"
     *
     * At most four first names are shown; the rest are counted.
     */
    fun faces(names: List<String>, space: String): String {
        pre(names.isNotEmpty()) { "someone is in the space" }
        val shown = names.take(4).map(SpaceWords::firstName)
        // Seven names show four and give "and 3 more".
        val others = names.size - shown.size
        val who = if (others > 0) shown.joinToString(", ") + " and $others more" else SpaceWords.together(shown)
        // "is" is used only for exactly one name.
        return "$who ${if (names.size == 1) "is" else "are"} in $space"
            .also { check(ContractKind.POSTCONDITION, it.isNotEmpty()) { "words" } }
    }
}
