/*
 * Fills a button row with a small check icon, then "Create cap".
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
private fun RowScope.CreateCapButtonContent() {
    // LocalContentColor tints the icon to match the enclosing button's content color.
    ChiefIconView(ChiefIcon.CHECK, LocalContentColor.current, Size.iconSmall)
    ButtonText("Create cap")
}
