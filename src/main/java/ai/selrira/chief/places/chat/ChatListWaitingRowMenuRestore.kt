/*
 * Draws the fixed label "Restore" in the ui text style with the palette's main text colour;
 * calling the instance like a function emits it.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

class ChatListWaitingRowMenuRestore(private val colors: Palette) {

    @Composable
    operator fun invoke() {
        ChiefText("Restore", ChiefType.ui, color = colors.text)
    }
}
