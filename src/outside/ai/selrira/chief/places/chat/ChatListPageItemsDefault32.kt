/*
 * Draws one lazy-list row by handing the element at index, as read, to DraggablePartyRow with chat
 * and the stored section. It differs from the other party-row lambda only in its replace-group
 * key.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectorySectionKey
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.internal.Lambda

class ChatListPageItemsDefault32(
    val items: List<Any?>,
    val chat: ChatModel,
    val section: DirectorySectionKey
) : Lambda<Unit>(4), (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // Skips the row when neither the item scope nor the index has changed.
        var dirty = changed
        if ((changed and 0x6) == 0) {
            dirty = dirty or
                (if (composer.changed(scope)) 0x4 else 0x2)
        }
        // Bits 0x30 describe index. When the caller left them zero, index is compared now, and
        // 0x20 marks it changed while 0x10 marks it the same.
        if ((changed and 0x30) == 0) {
            dirty = dirty or
                (if (composer.changed(index)) 0x20 else 0x10)
        }
        // Skipping requires both same-bits 0x2 and 0x10, plus 0x80, to be set, and 0x1 to be
        // clear, while the composer is skipping.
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

            val direct = items[index]
            composer.startReplaceGroup(944066418)
            DraggablePartyRow(chat, direct, section, composer, ChatModel.`$stable`)
            composer.endReplaceGroup()
            if (isTraceInProgress())
                traceEventEnd()
        }
    }
}
