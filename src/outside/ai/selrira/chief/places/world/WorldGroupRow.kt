/*
 * Draws one group row from an item and its chosen flag; tapping selects that item.
 */
package ai.selrira.chief.places.world

import ai.selrira.chief.client.places.WorldItem

import androidx.compose.runtime.Composable

@Composable
fun WorldGroupRow(entry: Pair<WorldItem, Boolean>, model: WorldModel) {
    val (item, chosen) = entry
    WorldRow(item, chosen) { model.choose(item.id) }
}
