/*
 * Turns a two-argument composable row into one that takes a Pair, passing the item first and the
 * flag second.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.BoardItem
import androidx.compose.runtime.Composable

private class ItemRowContent(
    private val row: @Composable (BoardItem, Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(pair: Pair<BoardItem, Boolean>) = row(pair.first, pair.second)
}
