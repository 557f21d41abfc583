package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** "Edit as a new version" button label. */
internal val CapBuilderEditLabel: @Composable RowScope.() -> Unit = { ButtonText("Edit as a new version") }
