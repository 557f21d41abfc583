/*
 * Fills a dropdown column with one item for each of the model's live caps. The choice is written
 * into two states owned by the caller.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceLiveCap
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// One menu item per live cap; picking one closes the menu and selects its id.
@Composable
internal fun ColumnScope.privateCardCapMenu(
    spaces: SpacesModel,
    picking: MutableState<Boolean>,
    capId: MutableState<String?>,
    colors: Palette
) {
    // Each cap gets its own remembered handler keyed on that cap, so picking an item stores that
    // cap's id. An empty liveCaps list renders no items.
    spaces.liveCaps.forEach { cap: SpaceLiveCap ->
        val pick = remember(picking, capId, cap) {
            {
                picking.value = false
                capId.value = cap.capId
            }
        }
        // Each item shows the cap's name in the UI type style and the palette's text color.
        DropdownMenuItem(text = { ChiefText(cap.name, ChiefType.ui, color = colors.text) }, onClick = pick)
    }
}
