/*
 * Empty-state line whose link opens the add sheet by writing to the shared sheet state.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.CardEmptyLine
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** "In no space yet", opening the add sheet. */
@Composable
private fun NoSpaceRow(sheet: MutableState<ChiefSheetOpen?>) {
    // Remembered without keys, so the lambda that sets the sheet state is built only once.
    val onAdd = remember { { sheet.value = ChiefSheetOpen.Add } }
    CardEmptyLine("In no space yet", "Add to a space", onLink = onAdd)
}
