/*
 * Renders the fixed prompt "Mention your Chief" in regular UI type with the palette's main text
 * colour, as a composable lambda.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

class MentionPromptLabel(private val colors: Palette) : @Composable () -> Unit {
	@Composable
	override fun invoke() {
		ChiefText("Mention your Chief", ChiefType.ui, color = colors.text)
	}
}
