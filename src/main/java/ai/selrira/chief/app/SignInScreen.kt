package ai.selrira.chief.app

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

private val signInScreenTryAgainButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonText("Try again")
}

/**
 * This is a plain text label and carries no icon, unlike the file-export label.
 */
private val signInScreenDoneButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonText("Done")
}
