package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// "Start over" — the discard action's label.
internal val CapAuthorStartOverLabel: @Composable RowScope.() -> Unit = { ButtonText("Start over") }
