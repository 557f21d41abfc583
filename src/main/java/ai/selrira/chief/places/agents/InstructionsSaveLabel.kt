package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The save button's label; it reads "Saving…" while a save runs. */
@Composable
fun RowScope.InstructionsSaveLabel(saving: MutableState<Boolean>) {
  // The label follows saving, showing a single ellipsis character while true.
  ButtonText(if (saving.value) "Saving\u2026" else "Save")
}
