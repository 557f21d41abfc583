/*
 * Fills a button row with a small eye icon, then "Open the page people get".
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
private fun RowScope.OpenPageButtonContent() {
    // LocalContentColor keeps the icon the same color as the button's label.
    ChiefIconView(ChiefIcon.EYE, LocalContentColor.current, Size.iconSmall)
    ButtonText("Open the page people get")
}
