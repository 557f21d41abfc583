/*
 * Draws the fixed people & agents menu label in ui type, tinted with the palette's text color.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

// Header menu label for the people & agents entry.
class PeopleAgentsLabel(private val colors: Palette) : @Composable () -> Unit {
    @Composable override fun invoke() {
        ChiefText("People & agents", ChiefType.ui, colors.text)
    }
}
