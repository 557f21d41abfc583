/*
 * Draws the small plus icon, tinted with the secondary text color rather than the accent color the
 * check icon uses.
 */
package ai.selrira.chief.shell

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens
import androidx.compose.runtime.Composable

@Composable
internal fun OrgChipPlusIcon(colors: Palette) {
    ChiefIconView(icon = ChiefIcon.PLUS, tint = colors.textSecondary, size =
            Tokens.Size.iconSmall)
}
