package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable

/** "Read again" button label. */
internal val CapBuilderReadAgainLabel: @Composable RowScope.() -> Unit = {
    // A small refresh icon leading the label.
    ChiefIconView(ChiefIcon.REFRESH, LocalContentColor.current, Tokens.Size.iconSmall)
    ButtonText("Read again")
}
