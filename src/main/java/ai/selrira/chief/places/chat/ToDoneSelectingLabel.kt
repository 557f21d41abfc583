/*
 * Renders the fixed label "Done selecting" in regular UI type with the palette's accent text
 * colour, as a composable lambda.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

class ToDoneSelectingLabel(private val colors: Palette) : @Composable () -> Unit {
	@Composable
	override fun invoke() {
		ChiefText("Done selecting", ChiefType.ui, color = colors.accentText)
	}
}
