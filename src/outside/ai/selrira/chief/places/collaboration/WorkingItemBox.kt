/*
 * Holds the inputs for one lazy-list entry and renders them as a compact board section that starts
 * at the top-left corner of its box.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.spaces.SpaceBoardSection
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

internal class WorkingItemBox(
    val chat: ChatModel,
    val space: String,
    val personal: Boolean,
    val openRun: (String) -> Unit,
    val itemId: String,
) {
    @Composable
    fun LazyItemScope.Content() = Box(
        underWayColumn,
        contentAlignment = Alignment.TopStart,
    ) {
        // The itemId is passed in as the section's focus.
        SpaceBoardSection(chat, space, personal = personal, openRun = openRun, focus = itemId, compact = true)
    }
}
