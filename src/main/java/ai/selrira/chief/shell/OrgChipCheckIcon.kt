/*
 * Draws the small check icon, tinted with the palette's accent text color and sized by the shared
 * small-icon token.
 */
package ai.selrira.chief.shell

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens
import androidx.compose.runtime.Composable

@Composable
internal fun OrgChipCheckIcon(colors: Palette) {
    ChiefIconView(icon = ChiefIcon.CHECK, tint = colors.accentText, size =
            Tokens.Size.iconSmall)
}
