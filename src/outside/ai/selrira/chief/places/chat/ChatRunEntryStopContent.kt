/*
 * Draws the body of a Stop button: the small STOP icon in secondary text color, then its label.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal class ChatRunEntryStopContent(
	private val colors: Palette,
) {
	/**
	 * As a RowScope extension, the icon and the label sit side by side in the caller's Row, in
	 * that order.
	 */
	@Composable
	fun RowScope.Content() {
		ChiefIconView(ChiefIcon.STOP, colors.textSecondary, Tokens.Size.iconSmall)
		ButtonText("Stop")
	}
}
