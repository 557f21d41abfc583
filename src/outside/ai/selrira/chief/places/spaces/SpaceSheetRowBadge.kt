/*
 * Picks one trailing mark for a channel row: a waiting badge, else an unread badge, else a check
 * when chosen, else nothing.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.CountBadge
import ai.selrira.chief.theme.CountTone
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** Waiting beats everything, then new, then the chosen one. */
class SpaceSheetRowBadge(
    private val conversation: SpaceConversation,
    private val chosen: Boolean,
    private val colors: Palette,
) {

    @Composable
    operator fun invoke() {
        // Branch order sets priority: waiting 2 with unread 5 shows only the waiting 2, and counts
        // of zero or less skip their branch, so 0, 0 and not chosen draws nothing.
        when {
            conversation.waiting > 0 ->
                CountBadge(conversation.waiting, CountTone.WAITING, true)
            conversation.unread > 0 ->
                CountBadge(conversation.unread, CountTone.NEW, true)
            chosen -> ChiefIconView(
                ChiefIcon.CHECK,
                tint = colors.accentText,
                size = 18.dp,
            )
        }
    }
}
