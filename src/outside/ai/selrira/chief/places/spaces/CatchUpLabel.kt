/*
 * Shows the label of the catch-up action in the ui type style and the palette's main text color,
 * with words that come from catchUpWords for the given chat and discussion ref.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

/**
 * The catch-up action's label, set in `ChiefType.ui`.
 */
internal class CatchUpLabel(
    val chat: ChatModel,
    val ref: SpaceDiscussionRef,
    val colors: Palette,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // catchUpWords runs on each call to invoke, so the label follows the current chat and ref.
        ChiefText(catchUpWords(chat, ref), type = ChiefType.ui, color = colors.text)
    }
}
