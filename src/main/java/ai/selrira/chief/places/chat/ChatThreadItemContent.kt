/*
 * Draws one thread row. It picks the top gap from the item's kind and adds the jump tint and a
 * selected flag only when the item is the marked message. It then hands the item to ThreadRow
 * inside a Box. Spacing and tint sit on the Box, so they apply even when people is null and the
 * Box stays empty.
 */
package ai.selrira.chief.places.chat

import androidx.compose.ui.semantics.selected
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.PeopleMap
import ai.selrira.chief.client.places.ThreadReference
import ai.selrira.chief.theme.FacePerson

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** One thread row: grouped spacing, with the jump tint on the marked message. */
@Composable
internal fun LazyItemScope.ChatThreadItemContent(
    index: Int,
    chatItems: List<ChatItem>,
    marked: String?,
    chat: ChatModel,
    thread: ChatThread,
    me: FacePerson,
    people: PeopleMap?,
    rows: ChatThreadRows,
    open: (ThreadReference) -> Unit,
) {
    val item = chatItems[index]
    // The id comparison ignores case, and only messages can be marked, so a work log is never
    // tinted.
    val isMarkedRow = marked != null && item is ChatItem.Message &&
        item.message.id.equals(marked, ignoreCase = true)
    // && binds tighter than ||, so grouped messages and every work log get GROUPED_GAP, while all
    // other items get GROUP_GAP.
    val top = if (item is ChatItem.Message && item.grouped || item is ChatItem.WorkLog)
        GROUPED_GAP else GROUP_GAP
    val tap = Modifier
    val itemMod = Modifier.fillMaxWidth().padding(top = top)
    // Unmarked rows chain the bare Modifier, which adds nothing.
    val highlight = if (isMarkedRow) tap.jumpTint(item.key) else tap
    val withHighlight = itemMod.then(highlight)
    // This is remembered per isMarkedRow, so the semantics lambda is rebuilt only when the mark
    // flips.
    val markSemantics: androidx.compose.ui.semantics.SemanticsPropertyReceiver.() -> Unit =
        remember(isMarkedRow) { { selected = isMarkedRow } }
    val laid = withHighlight.semantics(properties = markSemantics)
    Box(laid, Alignment.TopStart) {
        // Without the people map no row can be drawn; it is there whenever someone is signed in.
        if (people != null) ThreadRow(chat, thread, item, me, people, null, rows, open)
    }
}
