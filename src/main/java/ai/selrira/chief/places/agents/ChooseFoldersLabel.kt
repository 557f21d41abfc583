package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Label for the "Choose folders in browser" button. */
val ChooseFoldersLabel: @Composable RowScope.() -> Unit = { ButtonText("Choose folders in browser") }
