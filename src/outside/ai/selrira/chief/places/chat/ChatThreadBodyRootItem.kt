/*
 * Lazy-list item that renders the thread's root message as a ThreadRow, and renders nothing when
 * there is no root message. Opening a nested thread from that row writes the chosen reference into
 * the shared mutable state, so anything that reads that state sees the selection. The open
 * callback is created once in the composer and reused on every later recomposition.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadMessage
import ai.selrira.chief.client.places.ThreadReference
import ai.selrira.chief.places.PeopleMap
import ai.selrira.chief.theme.FacePerson
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

internal class ChatThreadBodyRootItem(
    private val rootMessage: ThreadMessage?,
    private val chat: ChatModel,
    private val thread: ChatThread,
    private val me: FacePerson?,
    private val people: PeopleMap,
    private val rows: ChatThreadRows,
    private val state: MutableState<ThreadReference?>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    public override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        // Skips the item when the change flags show no change and the composer allows skipping.
        if (p3 and 0x11 == 16 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        }
        if (rootMessage != null) {
            // Wraps the root message in the ChatItem.Message form that ThreadRow takes.
            val message = ChatItem.Message(rootMessage)
            p2.startReplaceGroup(-555596580)
            // Remembered once so the row keeps a stable callback across recompositions.
            var onOpenThread = p2.rememberedValue()
            // No inputs are compared here: the callback is created only when nothing is stored
            // yet, and it captures only the state field.
            if (onOpenThread === Composer.Empty) {
                val open: (ThreadReference) -> Unit = { state.value = it }
                onOpenThread = open
                p2.updateRememberedValue(onOpenThread)
            }
            p2.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            ThreadRow(
                chat,
                thread,
                message,
                me,
                people,
                null,
                rows,
                onOpenThread as (ThreadReference) -> Unit,
                p2,
                0xc30000 or ChatModel.`$stable` or (ChatThread.`$stable` shl 3) or (ChatItem.Message.`$stable` shl 6)
                    or (PeopleMap.`$stable` shl 12) or (ChatThreadRows.`$stable` shl 18),
                0,
            )
        }
    }
}
