/*
 * Draws a back button's content inside a row: a chevron icon rotated half a turn, in the current
 * content color, followed by the given label as button text.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate

@Composable
internal fun RowScope.BackButtonContent(back: String) {
    // Rotating by 180 degrees flips the chevron to face the other way.
    ChiefIconView(ChiefIcon.CHEVRON, LocalContentColor.current, Tokens.Size.iconSmall, 0f,
        Modifier.rotate(180f))
    ButtonText(back)
}
