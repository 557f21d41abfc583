package ai.selrira.chief.places.filing

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** The Move action's label. */
internal val MoveButtonContent: @Composable RowScope.() -> Unit = { ButtonText("Move") }

/** The Cancel action's label. */
internal val CancelButtonContent: @Composable RowScope.() -> Unit = { ButtonText("Cancel") }
