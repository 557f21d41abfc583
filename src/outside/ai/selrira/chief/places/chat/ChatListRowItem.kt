/*
 * Composes the pinned chat entry as a lazy-list item. invoke skips when the composer allows and
 * the caller's flags show no change. Otherwise it places a SidebarDragRow in the pinned section
 * with a null row key and DirectoryBefore.Sorted. The row's remembered body, ChatListNewsContent,
 * receives the chat model, the nullable open flag and the news list.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryBefore
import ai.selrira.chief.client.places.DirectorySectionKey

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Pinned chat row: item { ... }
class ChatListRowItem(
    val chat: ChatModel,
    val open: Boolean?,
    val news: List<*>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Skip when nothing changed since the last composition
        if ((changed and 0x11) == 16 && composer.skipping) {
            // Skips when changed has bit 16 set and bit 1 clear and the composer is skipping. For
            // example, changed 16 skips, while 17 recomposes because 17 and 0x11 is 17.
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1589421113,
                    changed,
                    -1,
                    "ai.selrira.chief.places.chat.ChatListPage.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatList.kt:255)",
                )
            }
            val model = chat
            SidebarDragRow(
                model,
                null,
                DirectorySectionKey.Pinned,
                DirectoryBefore.Sorted,
                rememberComposableLambda(
                    15727778,
                    true,
                    ChatListNewsContent(model, open, news),
                    composer,
                    54,
                ),
                composer,
                ChatModel.`$stable` or 0x6db0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
