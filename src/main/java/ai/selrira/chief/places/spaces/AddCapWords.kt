package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAddableCap
import ai.selrira.chief.client.places.SpaceAddableGroup
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check

/** Search and line-building for the capabilities that can be added. */
object AddCapWords {

    /** The capabilities that match [query], dropping the groups that no longer have any. */
    fun matching(groups: List<SpaceAddableGroup>, query: String): List<SpaceAddableGroup> {
        // A query of only whitespace gives no words, so every group comes back unchanged.
        val words = wordsIn(query)
        if (words.isEmpty()) return groups
        // Matching is by substring on lowercased text, so "ad" also matches "admin".
        val result = groups.mapNotNull { group ->
            val kept = group.caps.filter { cap ->
                val text = listOf(cap.title, cap.label, cap.summary)
                    .plus(cap.spaces)
                    .joinToString(" ")
                    .lowercase()
                // Every word has to appear somewhere in here; order does not matter.
                words.all { text.contains(it) }
            }
            // copy keeps the group's other fields and swaps in only the kept caps.
            if (kept.isEmpty()) null else group.copy(caps = kept)
        }
        // Filtering never adds groups, and no returned group is empty.
        check(
            ContractKind.POSTCONDITION,
            result.size <= groups.size && result.all { it.caps.isNotEmpty() },
        ) { "some of the groups, none empty" }
        return result
    }

    /** The words that make up a search: trimmed, lowercased, with nothing empty. */
    fun wordsIn(query: String): List<String> {
        // Trimming first stops leading whitespace from splitting off an empty first word. The
        // filter drops the "" left by an empty query. "  Add  Key " gives ["add", "key"].
        val words = query.trim()
            .lowercase()
            .split(Regex("\\s+"))
            .filter(String::isNotEmpty)
        check(
            ContractKind.POSTCONDITION,
            words.all(String::isNotEmpty),
        ) { "filled words" }
        return words
    }

    /** The line under a capability's name: what it's for, its place, its expiry. */
    fun line(cap: SpaceAddableCap, group: SpaceAddableGroup): String? =
        listOfNotNull(
            cap.summary.ifEmpty { cap.label }.takeIf(String::isNotEmpty),
            // Spaces are named only for groups of kind "several".
            if (group.kind == "several" && cap.spaces.isNotEmpty()) "In ${cap.spaces.joinToString(", ")}" else null,
            if (cap.neverExpires) "Never expires" else null,
        )
            .joinToString(" · ")
            .takeIf(String::isNotEmpty)
}
