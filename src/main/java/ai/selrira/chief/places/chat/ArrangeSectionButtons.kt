package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectorySectionKey
import androidx.compose.runtime.Composable

// Move up / move down for one section row, followed by the row's extra content.
@Composable
internal fun ArrangeSectionItemButtons(
  index: Int,
  chat: ChatModel,
  key: String,
  section: DirectorySectionKey,
  rows: List<String>,
  extra: @Composable (String) -> Unit,
) {
  // The flag is false for the first row, which has nothing above it.
  ArrangeButton("Move up", index > 0) { chat.moveUp(key, section) }
  // With three rows, index 2 gives 3 < 3, which is false, so the last row cannot move down.
  ArrangeButton("Move down", index + 1 < rows.size) { chat.moveDown(key, section) }
  extra(key)
}
