package ai.selrira.chief.app

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Holding the label in a val lets recomposition reuse the same lambda instance.
 */
private val notificationPermissionLaterButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonText("Later")
}
