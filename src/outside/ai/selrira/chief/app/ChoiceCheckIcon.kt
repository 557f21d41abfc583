/*
 * Draws a small check icon in the palette's accent-text color, as an object usable wherever a
 * composable lambda is expected.
 */
package ai.selrira.chief.app

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens.Size
import androidx.compose.runtime.Composable

class ChoiceCheckIcon(private val colors: Palette) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ChiefIconView(ChiefIcon.CHECK, colors.accentText, Size.iconSmall)
    }
}
