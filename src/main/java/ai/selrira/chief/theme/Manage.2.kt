package ai.selrira.chief.theme

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

// Lays out the row of manage chips, each a tappable box with an optional icon,
// a title with its count, and an optional pill. At most one chip may be on.
@Composable fun ManageChips(chips: List<ManageChip>, modifier: Modifier = Modifier) {
  // Checked before layout so two selected tabs never render; an empty list passes because its
  // count is zero.
  pre(chips.count { it.on } <= 1, ::manageChipsMessage)
  val colors = Chief.colors; val shape = RoundedCornerShape(Tokens.Radius.pill)
  // Scrolls sideways instead of squeezing or wrapping chips when they overflow.
  Row(modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
      horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
      verticalAlignment = Alignment.Top) {
    for (chip in chips) {
      // Clicks and semantics sit on this outer box, sized to the touch target, so the whole area
      // responds though the drawn chip is only 30.dp.
      Box(Modifier.heightIn(min = Tokens.Size.target).clickable(role = Role.Tab, onClick = chip.choose)
          .semantics { chipSemantics(chip, this) }, contentAlignment = Alignment.Center) {
        Row(Modifier.heightIn(min = 30.dp).background(if (chip.on) colors.accentSoft else colors.bg, shape)
            .border(Tokens.Border.hairline, if (chip.on) colors.accentLine else colors.lineStrong, shape)
            .padding(horizontal = Tokens.Space.s3, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
          // Icon and title share one colour so they switch together.
          val l = if (chip.on) colors.accentText else colors.textSecondary
          chip.icon?.let { ChiefIconView(it, l, 12.dp) }
          // A title "Open" with count 3 shows as "Open · 3"; a null count shows the title alone.
          ChiefText(chip.title + (chip.count?.let { " \u00b7 $it" } ?: ""),
              ChiefType.ui.at(13.5f), l, maxLines = 1)
          chip.pill?.let { Box(Modifier.border(Tokens.Border.hairline,
              if (chip.on) colors.accentLine else colors.lineStrong, shape)
              .padding(horizontal = 5.dp, vertical = 1.dp)) {
            ChiefText(it, ChiefType.small.at(11.0f),
                if (chip.on) colors.accentText else colors.textMuted, maxLines = 1) } }
        }
      }
    }
  }
}
