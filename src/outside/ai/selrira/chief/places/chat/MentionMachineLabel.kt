/*
 * Renders "Your Chief on" followed by the machine's name, or "your machine" when that name is
 * null, in UI type.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Machine
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

class MentionMachineLabel(
	private val machine: Machine,
	private val colors: Palette,
) : @Composable () -> Unit {
	@Composable
	override fun invoke() {
		ChiefText(
			"Your Chief on ${machine.name ?: "your machine"}",
			ChiefType.ui,
			color = colors.text,
		)
	}
}
