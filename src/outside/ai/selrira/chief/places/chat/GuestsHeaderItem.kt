/*
 * Draws the Guests section header under the fold key "guests", with a guest count shown in the NEW
 * count tone.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryCap
import ai.selrira.chief.theme.CountTone
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class GuestsHeaderItem(
    private val chat: ChatModel,
    private val open: Boolean?,
    private val caps: List<DirectoryCap>,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) = with(item) {
        // Count every guest across all caps.
        val count = caps.sumOf { it.guests.size }
        // open may be null and is passed on unchanged; caps holding 2 and 3 guests give a count of
        // 5, and an empty caps list gives 0.
        SectionHeader(chat, "guests", "Guests", open, count = count, countTone = CountTone.NEW)
    }
}
