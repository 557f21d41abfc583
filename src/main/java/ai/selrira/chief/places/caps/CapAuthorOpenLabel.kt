package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// The handover action's label.
internal val CapAuthorOpenLabel: @Composable RowScope.() -> Unit = { ButtonText("Open it to hand over") }
