/*
 * Draws one board item as a WorkRow, filling the row's work content by calling itemWork with the
 * item's id.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.BoardItem
import androidx.compose.runtime.Composable

@Composable
internal fun BoardRow(
    item: BoardItem,
    selected: Boolean,
    actions: WorkRowActions,
    itemWork: @Composable (String) -> Unit,
) = WorkRow(item, actions, selected) { itemWork(item.id) }
