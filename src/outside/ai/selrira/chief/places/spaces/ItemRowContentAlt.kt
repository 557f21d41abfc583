/*
 * Works the same as ItemRowContent: it unpacks a Pair into the wrapped composable as item, then
 * flag.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.BoardItem
import androidx.compose.runtime.Composable

private class ItemRowContentAlt(
    private val row: @Composable (BoardItem, Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(pair: Pair<BoardItem, Boolean>) = row(pair.first, pair.second)
}
