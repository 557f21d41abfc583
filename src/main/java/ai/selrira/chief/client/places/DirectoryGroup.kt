package ai.selrira.chief.client.places

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

/**
 * A group of rows in the browse list: its id, a name of 1 to 40 characters, the row keys it holds,
 * the layout version it was said from and how it is sorted.
 *
 * `positioned` and `orderVersions` are the group's own arrangement: the placed row keys, and for
 * each row key the layout version its order is true on.
 */
data class DirectoryGroup(
    val groupId: String,
    val name: String,
    val rows: List<String>,
    val version: String? = null,
    val sort: DirectorySort = DirectorySort.RECENT,
    val positioned: List<String> = emptyList(),
    val orderVersions: Map<String, String> = emptyMap(),
) {
    init {
        pre(groupId.isNotEmpty() && groupId.length <= 40) { "a group by its id" }
        pre(name.isNotEmpty() && name.length <= 40) { "a group's name of 1 to 40 characters" }
        // Comparing the set's size with the list's catches a key given twice: ["a", "b", "a"]
        // gives a set of 2 against 3 and is refused.
        pre(rows.toSet().size == rows.size && rows.all { DirectoryRows.placeable(it) }) {
            "each row once, by its key"
        }
        pre(version == null || DirectoryLayout.isVersion(version)) { "a version, in its digits" }
        pre(
            positioned.toSet().size == positioned.size && positioned.all {
                DirectoryRows.placeable(it)
            },
        ) { "each placed key once, a row key" }
        // Only the form of each key and version is checked here; a key need not be among rows or
        // placed keys.
        pre(
            orderVersions.all { (key, version) ->
                DirectoryRows.placeable(key) && DirectoryLayout.isVersion(version)
            },
        ) { "order versions by row key, in their digits" }
    }

    /**
     * The group narrowed to the kept rows: placed keys and order versions of rows no longer kept are
     * dropped; name, sort and version stay as they are.
     */
    fun holding(kept: List<String>): DirectoryGroup {
        // Rows take kept as given, in its order; copy runs init again, so a key twice in kept is
        // refused there.
        val set = kept.toSet()
        val group = copy(
            rows = kept,
            positioned = positioned.filter { it in set },
            orderVersions = orderVersions.filterKeys { it in set },
        )
        // Each placed key is kept only if it is in kept, so it is one of the new rows.
        check(ContractKind.POSTCONDITION, group.positioned.all { it in set }) { "each placed key one of its rows" }
        return group
    }
}
