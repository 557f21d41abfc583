/*
 * Draws one lazy-list row by passing the element at index, uncast, to DraggablePartyRow with chat
 * and the section given at construction. The row redraws unless scope and index both compare
 * unchanged and the composer is skipping.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectorySectionKey
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.internal.Lambda

class ChatListPageItemsDefault28(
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
        if ((changed and 0x30) == 0) {
            dirty = dirty or
                (if (composer.changed(index)) 0x20 else 0x10)
        }
        // With changed 0x80 and both checks the same, dirty is 0x92 and the row is skipped. A
        // changed scope adds 0x4 instead of 0x2, giving 0x94, which masks to 0x90, so the row
        // redraws.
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

            // No cast is made, so an element of any type reaches DraggablePartyRow.
            val party = items[index]
            composer.startReplaceGroup(943686482)
            DraggablePartyRow(chat, party, section, composer, ChatModel.`$stable`)
            composer.endReplaceGroup()
            if (isTraceInProgress())
                traceEventEnd()
        }
    }
}
