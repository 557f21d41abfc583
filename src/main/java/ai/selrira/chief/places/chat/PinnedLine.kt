/*
 * Renders one pinned entry titled by titleOf, and each button wraps its chat call in
 * arrangeSidebarSheetRun.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Directory
import ai.selrira.chief.client.places.DirectoryLayout
import androidx.compose.runtime.Composable

// A pinned line in the arrange sheet, with move and unpin buttons.
@Composable
internal fun PinnedArrangeLine(
  directory: Directory,
  key: String,
  at: Int,
  chat: ChatModel,
  layout: DirectoryLayout,
) {
  // Move up is disabled at position 0, and move down is disabled once at reaches lastIndex, e.g.
  // at 2 of three pins.
  ArrangeLine(titleOf(directory, key), buttons = {
    ArrangeButton("Move up", at > 0) { arrangeSidebarSheetRun(chat) { chat.movePinned(key, true) } }
    ArrangeButton("Move down", at < layout.pinned.lastIndex) {
      arrangeSidebarSheetRun(chat) { chat.movePinned(key, false) }
    }
    ArrangeButton("Unpin") {
      arrangeSidebarSheetRun(chat) { chat.setPinned(key, false) }
    }
  })
}
