/*
 * Fills a button row with a small check icon, then "Go on".
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Tokens.Size
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.GoOnButtonContent() {
    // Tinted with LocalContentColor, the icon matches whatever content color the enclosing button
    // sets.
    ChiefIconView(ChiefIcon.CHECK, LocalContentColor.current, Size.iconSmall)
    ButtonText("Go on")
}
