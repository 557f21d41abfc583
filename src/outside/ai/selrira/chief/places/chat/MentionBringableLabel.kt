/*
 * Renders a bringable's line as a UI-type label, prefixed with "Add " unless its agent equals
 * "chief".
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatBringable
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

class MentionBringableLabel(
	private val bringable: ChatBringable,
	private val colors: Palette,
) : @Composable () -> Unit {
	@Composable
	override fun invoke() {
		ChiefText(
			if (bringable.agent == "chief") {
				bringable.line
			} else {
				"Add ${bringable.line}"
			},
			ChiefType.ui,
			color = colors.text,
		)
	}
}
