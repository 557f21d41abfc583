/*
 * Draws one lazy-list row for the DirectorySpace at index by passing it to SidebarDragRow in the
 * Spaces section. The row's content comes from ChatListPageSpaceContent, built from chat, the
 * space and discussingInDelegate. Before drawing, the changed mask is completed with fresh checks
 * on scope and index.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryBefore
import ai.selrira.chief.client.places.DirectorySectionKey
import ai.selrira.chief.client.places.DirectorySpace
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.internal.Lambda

class ChatListPageItemsDefault24(
    val items: List<Any?>,
    val chat: ChatModel,
    val discussingInDelegate: MutableState<ChatColumn?>
) : Lambda<Unit>(4), (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // Skips the row when neither the item scope nor the index has changed.
        var dirty = changed
        // Bits 0x6 describe scope. When the caller left them zero, scope is compared now, giving
        // 0x4 if it changed or 0x2 if it is the same.
        if ((changed and 0x6) == 0) {
            dirty = dirty or
                (if (composer.changed(scope)) 0x4 else 0x2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or
                (if (composer.changed(index)) 0x20 else 0x10)
        }
        // Skipping also needs bit 0x80 set and bit 0x1 clear. For example, changed 0x80 with both
        // checks the same gives 0x92, which skips. A new index adds 0x20 instead of 0x10, giving
        // 0xA2, which masks to 0x82, so the row redraws.
        if ((dirty and 0x93) == 0x92 && composer.skipping)
            composer.skipToGroupEnd()
        else {
            if (isTraceInProgress())
                traceEventStart(
                    -632812321,
                    dirty,
                    -0x1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )

            // Every element must be a DirectorySpace; any other type throws ClassCastException.
            val s: DirectorySpace = items[index] as DirectorySpace
            composer.startReplaceGroup(941254253)
            // The position argument is DirectoryBefore.Before(rowKey), or DirectoryBefore.End when
            // rowKey is null.
            SidebarDragRow(
                chat,
                s.rowKey,
                DirectorySectionKey.Spaces,
                s.rowKey?.let { DirectoryBefore.Before(it) } ?: DirectoryBefore.End,
                rememberComposableLambda(
                    -981400091,
                    true,
                    ChatListPageSpaceContent(chat, s, discussingInDelegate),
                    composer,
                    54
                ),
                composer,
                ChatModel.`$stable` or 0x6180
            )
            composer.endReplaceGroup()
            if (isTraceInProgress())
                traceEventEnd()
        }
    }
}
