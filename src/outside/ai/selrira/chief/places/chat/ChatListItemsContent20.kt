/*
 * Draws one directory space of the spaces section as a lazy-list item. For each requested index,
 * invoke either skips the item or reads items[index]. It places the item in SidebarDragRow under
 * DirectorySectionKey.Spaces, and its remembered body is ChatListSpaceContent21, built from the
 * chat model, the space and discussingIn.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryBefore
import ai.selrira.chief.client.places.DirectorySectionKey
import ai.selrira.chief.client.places.DirectorySpace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.internal.Lambda

class ChatListItemsContent20(
    val items: List<DirectorySpace>,
    val chat: ChatModel,
    val discussingIn: MutableState<String?>,
) : Lambda<Unit>(4),
    Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // Work out which inputs changed so the item can be skipped
        var dirty = changed
        // Scope flag: the composer is consulted only when the caller gave nothing in bits 2 and 4,
        // and the answer is 4 for changed, 2 for unchanged.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // Index flag: 32 for a changed index, 16 for an unchanged one.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Bits 2, 16 and 128 must be set and bit 1 clear; without 128 from the caller the item
        // always recomposes.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }
            // Throws if index is not below items.size.
            val space = items[index]
            composer.startReplaceGroup(940626317)
            val model = chat
            val rowKey = space.rowKey
            val spaces = DirectorySectionKey.Spaces
            // rowKey doubles as the before-key. A non-null key gives Before(rowKey), and null
            // gives DirectoryBefore.End.
            val beforeKey = space.rowKey
            SidebarDragRow(
                model,
                rowKey,
                spaces,
                if (beforeKey != null) DirectoryBefore.Before(beforeKey) else DirectoryBefore.End,
                rememberComposableLambda(
                    -1096285585,
                    true,
                    ChatListSpaceContent21(chat, space, discussingIn),
                    composer,
                    54,
                ),
                composer,
                ChatModel.`$stable` or 0x6180,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
