/*
 * Composes one thread row per list index in a full-width box whose top gap follows grouping. A row
 * whose key matches the reading's highlighted key gets jumpTint and selected semantics. Originals
 * reported by the row go into the shared original state.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.PeopleMap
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
import androidx.compose.ui.semantics.selected

// Row body of the thread list's items(): grouping gap, highlight tint and the row itself.
class ThreadItemContent(
  private val items: List<ChatItem>,
  private val reading: ChatReading,
  private val chat: ChatModel,
  private val thread: ChatThread,
  private val person: FacePerson?,
  private val map: PeopleMap,
  private val openFiling: (String) -> Unit,
  private val original: MutableState<ChatItem.Message?>,
) {
  @Composable
  operator fun LazyItemScope.invoke(index: Int) {
    val item = items[index]
    val flash = reading.highlighted == item.key
    // && binds before ||, so a grouped message or any work log gets GROUPED_GAP, while an
    // ungrouped message or any other item gets GROUP_GAP.
    val topPad = if (item is ChatItem.Message && item.grouped || item is ChatItem.WorkLog) GROUPED_GAP else GROUP_GAP
    Box(
      Modifier.fillMaxWidth().padding(top = topPad)
        .then(if (flash) Modifier.jumpTint(item.key) else Modifier)
        .semantics { selected = flash },
      contentAlignment = Alignment.TopStart,
    ) {
      // remember keeps one callback instance across recompositions of this row.
      ThreadRow(chat, thread, item, person, map, openFiling, onOriginal = remember { { msg -> original.value = msg } })
    }
  }
}
