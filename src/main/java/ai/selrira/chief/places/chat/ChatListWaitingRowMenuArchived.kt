/*
 * Draws the fixed label "Archived" in the ui text style, tinted with the secondary text colour of
 * the palette given at construction.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

class ChatListWaitingRowMenuArchived(private val colors: Palette) {

    @Composable
    operator fun invoke() {
        ChiefText("Archived", ChiefType.ui, color = colors.textSecondary)
    }
}
