package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/**
 * A built-in list as the catalog holds it: its order [sort], the [positioned]
 * row keys that have an explicit place, each once, and the [orderVersions]
 * by row key.
 */
data class DirectoryListState(
    val list: DirectorySectionKey,
    val sort: DirectorySort = DirectorySort.RECENT,
    val positioned: List<String> = emptyList(),
    val orderVersions: Map<String, String> = emptyMap(),
) {
    /**
     * Construction fails here, so a state that exists always names a built-in list.
     */
    init {
        pre(list.isList) { "a built-in list" }
        // A repeat fails the check: [a, b, a] gives a set of 2 against 3 entries.
        pre(positioned.toSet().size == positioned.size && positioned.all {
            DirectoryRows.placeable(it)
        }) { "each placed key once, a row key" }
        // A version key must be placeable but need not appear in positioned.
        pre(orderVersions.all { (key, v) ->
            DirectoryRows.placeable(key) && DirectoryLayout.isVersion(v)
        }) { "versions by row key, in their digits" }
    }
}
