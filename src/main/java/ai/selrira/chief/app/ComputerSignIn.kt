package ai.selrira.chief.app

import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * The tint reads LocalContentColor, so the icon follows the content color of the enclosing button
 * and matches the text beside it.
 */
internal val computerSignInFileExportButtonLabel: @Composable RowScope.() -> Unit = {
    ChiefIconView(ChiefIcon.SHARE, tint = LocalContentColor.current, size = 18.dp)
    ButtonText("Send to your computer")
}

/**
 * The RowScope receiver means these labels can only go into Row-scoped slots, such as button
 * content.
 */
internal val computerSignInReplacementCodeExpiredAction: @Composable RowScope.() -> Unit = {
    ButtonText("Make a new code")
}

internal val computerSignInTryAgainAction: @Composable RowScope.() -> Unit = {
    ButtonText("Try again")
}

internal val computerSignInFailedReplacementAction: @Composable RowScope.() -> Unit = {
    ButtonText("Make a sign-in code")
}

internal val computerSignInFileExportCancelButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonText("Cancel")
}
