package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.spaces.catchUpRef
import ai.selrira.chief.places.spaces.catchUpWords
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Space
import ai.selrira.chief.theme.lowShadow
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun JumpToLatest(chat: ChatModel, thread: ChatThread, shortLabel: Boolean) {
  val colors = Chief.colors
  val words = ChatReading.jumpWords(thread.reading.newMessages, thread.reading.hasNewContent)
  // Offer a catch-up only when there are new messages.
  val catchUp = catchUpRef(chat, thread)
    .takeIf { thread.reading.newMessages > 0 }
  // FlowRow lets the catch-up pill wrap below the jump pill when both don't fit on one line.
  FlowRow(
    horizontalArrangement = Arrangement.spacedBy(Space.s2, Alignment.CenterHorizontally),
    verticalArrangement = Arrangement.spacedBy(Space.s1),
  ) {
    Row(
      modifier = Modifier
        .lowShadow(CircleShape, colors.dark)
        .background(colors.surface, CircleShape)
        .clickable(role = Role.Button) { thread.jumpToLatest() }
        .semantics { contentDescription = words }
        .heightIn(min = PILL_HEIGHT)
        .padding(horizontal = Space.s4, vertical = Space.s2),
      horizontalArrangement = Arrangement.spacedBy(Space.s2),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Chevron turned to point down.
      ChiefIconView(ChiefIcon.CHEVRON, tint = colors.accentText, size = 12.dp, modifier = Modifier.rotate(90f))
      // The short label drops the count, but the content description keeps the full words.
      ChiefText(if (shortLabel) ChatReading.jumpWords(0, false) else words, type = ChiefType.small, color = colors.text, maxLines = 1)
    }
    // With no new messages only the jump pill is shown.
    if (catchUp != null) {
      val catchUpText = catchUpWords(chat, catchUp)
      Box(
        modifier = Modifier
          .lowShadow(CircleShape, colors.dark)
          .background(colors.surface, CircleShape)
          // Disabled while a catch-up is in progress.
          .clickable(enabled = chat.catchingUp == null, role = Role.Button) { chat.catchUpPrivately(catchUp) }
          .semantics { contentDescription = catchUpText }
          .heightIn(min = PILL_HEIGHT)
          .padding(horizontal = Space.s4, vertical = Space.s2),
        contentAlignment = Alignment.Center,
      ) { ChiefText(catchUpText, type = ChiefType.small, color = colors.accentText, maxLines = 1) }
    }
  }
}

// Switch the input mode to keyboard.
@OptIn(ExperimentalComposeUiApi::class)
internal fun InputModeManager.keyboardMode() {
  requestInputMode(InputMode.Keyboard)
}

// Bring one row of the list into view: a short animated scroll when the row is near
// the visible rows, a jump otherwise.
internal suspend fun LazyListState.bringIntoView(index: Int) {
  pre(index >= 0) { "a row of the list" }
  val visible = layoutInfo.visibleItemsInfo
  // A row within two rows of the visible range counts as close. With rows 10 to 15 visible, index
  // 17 animates and index 18 jumps.
  val close = visible.isNotEmpty() &&
    index in (visible.first().index - 2)..(visible.last().index + 2)
  // An empty layout, such as before the first measure, always jumps.
  if (close) animateScrollToItem(index) else scrollToItem(index)
}

// Scroll until the row sits at the top of the viewport or the list can't scroll further,
// trying at most ten times.
internal suspend fun LazyListState.land(index: Int) {
  pre(index >= 0) { "a row of the list" }
  // After ten tries it returns without confirming the position.
  repeat(10) {
    scrollToItem(index)
    // Wait one frame so the position read next reflects the scroll just requested.
    withFrameNanos { }
    // Rows near the end of the list can never reach the top, so hitting the end of the scroll also
    // counts as landed.
    if ((firstVisibleItemIndex == index && firstVisibleItemScrollOffset == 0) || !canScrollForward) return
    // Give the layout a moment before trying again.
    delay(50)
  }
}
