package ai.selrira.chief.places.agents

import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp

// Part of the agent settings screen: the day-selection chip and the
// repeat-schedule picker.
@Composable
fun DayChip(text: String, label: String, selected: Boolean, onChange: (Boolean) -> Unit) {
  val t = Chief.colors
  val shape = RoundedCornerShape(8.dp)
  // The outer box keeps the tap area at least the target size while the visible chip inside stays
  // smaller. The chip holds no state, so onChange gets the flipped value and the caller must pass
  // it back as selected.
  Box(
    Modifier
      .heightIn(min = Tokens.Size.target)
      .clickable(onClickLabel = label, role = Role.Checkbox, onClick = {
        onChange(!selected)
      })
      .semantics { this.selected = selected },
    contentAlignment = Alignment.Center
  ) {
    Box(
      Modifier
        .heightIn(min = Tokens.Size.controlSmall)
        .background(if (selected) t.accentSoft else t.surface, shape)
        .border(Tokens.Border.hairline, if (selected) t.accentLine else t.lineStrong, shape)
        .padding(horizontal = Tokens.Space.s3),
      contentAlignment = Alignment.Center
    ) {
      ChiefText(
        text, ChiefType.compact,
        color = if (selected) t.accentText else t.textSecondary
      )
    }
  }
}

@Composable
fun ScheduleChoice(repeat: Repeat, onSelect: (Repeat) -> Unit) {
  val t = Chief.colors
  // List order is display order. If repeat matches none of these, no option shows as selected.
  val options = listOf(
    "When asked" to Repeat.ASKED,
    "Daily" to Repeat.DAILY,
    "Weekdays" to Repeat.WEEKDAYS,
    "Weekly" to Repeat.WEEKLY,
  )
  val shape = RoundedCornerShape(8.dp)
  Row(
    Modifier
      .fillMaxWidth()
      .background(t.subtle, RoundedCornerShape(Tokens.Radius.md))
      .padding(4.dp),
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.Top
  ) {
    options.forEach { (text, option) ->
      val selected = option == repeat
      // Clicks are disabled on the current option, so onSelect fires only when the choice actually
      // changes. Weight 1 gives all four options equal width.
      Box(
        Modifier
          .weight(1f)
          .heightIn(min = Tokens.Size.target)
          .clickable(enabled = !selected, onClick = {
            onSelect(option)
          }, role = Role.Button)
          .semantics { this.selected = selected },
        contentAlignment = Alignment.Center
      ) {
        Box(
          Modifier
            .fillMaxWidth()
            .heightIn(min = Tokens.Size.controlSmall)
            .background(if (selected) t.accentSoft else androidx.compose.ui.graphics.Color.Transparent, shape)
            .then(if (selected) Modifier.border(Tokens.Border.hairline, t.accentLine, shape) else Modifier)
            .padding(horizontal = 2.dp),
          contentAlignment = Alignment.Center
        ) {
          // One line only, because each option gets just a quarter of the row.
          ChiefText(
            text, ChiefType.compact,
            color = if (selected) t.accentText else t.textSecondary, maxLines = 1
          )
        }
      }
    }
  }
}
