package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * The work-record sheet's save button label, showing "Saving…" while a save is under way.
 */
@Composable
internal fun RowScope.WorkSheetSaveLabel(saving: Boolean) {
    // This only swaps the text; whether the button can be pressed while saving is up to the
    // caller.
    ButtonText(if (saving) "Saving…" else "Save")
}
