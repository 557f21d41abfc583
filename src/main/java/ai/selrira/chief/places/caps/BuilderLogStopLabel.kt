package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable

/**
 * The "Stop" button label in the build log: a small `STOP` icon beside the text. The icon is
 * tinted to `LocalContentColor`, so it matches the label's color on the wrapping button.
 */
internal val BuilderLogStopLabel: @Composable RowScope.() -> Unit = {
    ChiefIconView(ChiefIcon.STOP, LocalContentColor.current, Tokens.Size.iconSmall)
    ButtonText("Stop")
}
