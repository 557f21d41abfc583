package ai.selrira.chief.places.spaces

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clearAndSetSemantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

@Composable
fun ChiefSays(message: String) {
  // An empty message fails the precondition rather than drawing a badge with nothing beside it.
  pre(condition = message.isNotEmpty(), lazyReason = { "ChiefSays needs a non-empty message." })
  val c = Chief.colors
  // Top alignment keeps the badge level with the first line of multi-line text.
  Row(
    horizontalArrangement = Arrangement.spacedBy(space = 10.dp),
    verticalAlignment = Alignment.Top, modifier = Modifier,
  ) {
    // 26dp accent disc carrying the "C" initial.
    Box(
      modifier = Modifier.size(26.dp).background(color = c.accent, shape = CircleShape)
        .clearAndSetSemantics(properties = ::chiefSaysSemantics),
      contentAlignment = Alignment.Center,
    ) {
      ChiefText(text = "C", style = ChiefType.small.at(textSize = 12f), color = c.onAccent)
    }
    // Weight 1 gives the text all width left after the badge and the 10dp gap, so long messages
    // wrap beside it instead of pushing it off the row.
    ChiefText(
      text = message, style = ChiefType.body.at(textSize = 15f), color = c.text,
      modifier = Modifier.weight(weight = 1f).padding(top = 2.dp),
    )
  }
}

/** ChiefSays's badge as heard by screen readers. */
private fun SemanticsPropertyReceiver.chiefSaysSemantics() {
  // Replaces the badge's own semantics, so a screen reader announces "Chief" rather than the
  // single letter drawn inside.
  contentDescription = "Chief"
}
