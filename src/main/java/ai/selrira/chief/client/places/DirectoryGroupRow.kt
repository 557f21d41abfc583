package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/**
 * A row of a group, by its key, with what is expected of it.
 */
data class DirectoryGroupRow(
    val rowKey: String,
    val expected: DirectoryExpected,
) {
    init {
        // A key that is not placeable is refused when the row is made.
        pre(DirectoryRows.placeable(rowKey)) { "a row, by its key" }
    }
}
