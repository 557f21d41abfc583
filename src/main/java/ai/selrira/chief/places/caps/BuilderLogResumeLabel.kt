package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable

/**
 * The "Pick up where it stopped" button label in the build log: a small `REFRESH` icon beside
 * the text. Same `Tokens.Size.iconSmall` as the sibling Stop label, so both icons read the same size.
 */
internal val BuilderLogResumeLabel: @Composable RowScope.() -> Unit = {
    ChiefIconView(ChiefIcon.REFRESH, LocalContentColor.current, Tokens.Size.iconSmall)
    ButtonText("Pick up where it stopped")
}
