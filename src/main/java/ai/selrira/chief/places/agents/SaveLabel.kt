package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Label for the "Save" button. */
val SaveLabel: @Composable RowScope.() -> Unit = { ButtonText("Save") }
