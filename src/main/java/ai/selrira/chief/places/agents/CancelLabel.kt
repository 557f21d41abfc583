package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Label for the "Cancel" button. */
val CancelLabel: @Composable RowScope.() -> Unit = { ButtonText("Cancel") }
