/*
 * Renders a fixed "Done" label in strong UI type with the palette's accent text colour, usable as
 * a composable lambda.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

class MentionDoneLabel(private val colors: Palette) : @Composable () -> Unit {
	@Composable
	override fun invoke() {
		ChiefText("Done", ChiefType.uiStrong, color = colors.accentText)
	}
}
