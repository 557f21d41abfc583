/*
 * Draws the small MORE icon in the palette's secondary text color as the body of a row.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal class ChatRunEntryMoreContent(
	private val colors: Palette,
) {
	/**
	 * Being a RowScope extension, it can only be called inside a Row's content.
	 */
	@Composable
	fun RowScope.Content() {
		ChiefIconView(ChiefIcon.MORE, colors.textSecondary, Tokens.Size.iconSmall)
	}
}
