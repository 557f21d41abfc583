package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate

/** Back — the chevron rotated 180° so it points back, followed by the label. */
internal val CapBuilderBackLabel: @Composable RowScope.() -> Unit = {
    ChiefIconView(ChiefIcon.CHEVRON, LocalContentColor.current, Tokens.Size.iconSmall, modifier = Modifier.rotate(180f))
    ButtonText("Back")
}
