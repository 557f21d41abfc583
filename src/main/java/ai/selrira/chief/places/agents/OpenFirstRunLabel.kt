package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Label for the "Open first run" button. */
val OpenFirstRunLabel: @Composable RowScope.() -> Unit = { ButtonText("Open first run") }
