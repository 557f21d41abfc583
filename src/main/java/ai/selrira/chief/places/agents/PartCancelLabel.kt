package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Label for the agents parts' "Cancel" button. */
val PartCancelLabel: @Composable RowScope.() -> Unit = { ButtonText("Cancel") }
