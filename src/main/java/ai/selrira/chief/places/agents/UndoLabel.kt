package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Label for the "Undo" button. */
val UndoLabel: @Composable RowScope.() -> Unit = { ButtonText("Undo") }
