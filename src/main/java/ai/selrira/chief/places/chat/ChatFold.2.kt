package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shows a message folded to eight lines of [line] height, with a button
 *  under it that opens and closes the fold. When [foldable] is false the
 *  content is shown as is.
 *
 *  Keyed by message id so opening one does not open the next; clipped rather
 *  than ellipsised. */
@Composable fun ChatFoldable(id: String, foldable: Boolean, line: Float = ChiefType.voice.line, content: @Composable () -> Unit) {
  // The id is checked even when the message cannot fold.
  pre(id.isNotEmpty()) { "a message by its id" }
  // Unfoldable messages skip the line check and the button, and keep no open state.
  if (!foldable) { content(); return }
  // The fold is eight times the line, so 20 sp lines give 160 sp, and the 12 to 48 sp range keeps
  // it between 96 and 384 sp.
  val checkedLine = Drawing.pre(line, 12f..48f) { "a line is 12 to 48 sp" }
  var open by remember(id) { mutableStateOf(false) }
  // Eight lines of the message's line height.
  val toDp = LocalDensity.current.run { (checkedLine * 8f).sp.toDp() }
  Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
    // A folded message is capped at eight lines and clipped to that height.
    Box(if (open) Modifier.fillMaxWidth()
        else Modifier.fillMaxWidth().heightIn(max = toDp).clipToBounds(),
        contentAlignment = Alignment.TopStart) { content() }
    // The button shows whenever the message is foldable, even when its content is shorter than
    // eight lines.
    ChiefButton(onClick = { open = !open }, kind = ButtonKind.QUIET, true) {
      ButtonText(if (open) "Show less" else "Show more")
    }
  }
}
