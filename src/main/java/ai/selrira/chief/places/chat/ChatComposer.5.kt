package ai.selrira.chief.places.chat

import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

/** A pill-shaped chip with an optional leading icon and a trailing close target that calls [onRemove]. */
@Composable
fun ComposerChip(label: String, icon: ChiefIcon?, key: String, onRemove: () -> Unit) {
  val c = Chief.colors
  Row(
    modifier =
      Modifier.heightIn(min = 26.dp)
        .background(c.accentSoft, CircleShape)
        .padding(start = 8.dp),
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    if (icon != null) {
      ChiefIconView(icon, c.accentText, 12.dp)
    }
    // maxLines = 1 keeps every chip to a single line.
    ChiefText(label, ChiefType.ui.at(13.5f), c.accentText, maxLines = 1)
    // The close target is sized TOUCH rather than to its 12dp icon, so the whole area accepts
    // taps. It also supplies the chip's trailing space, which is why the Row pads only at the
    // start.
    Box(
      modifier =
        Modifier.size(TOUCH)
          .clickable(role = Role.Button, onClick = onRemove)
          .semantics { contentDescription = key },
      contentAlignment = Alignment.Center,
    ) {
      ChiefIconView(ChiefIcon.CLOSE, c.accentText, 12.dp)
    }
  }
}

/** A round tool button: a 40dp circle inside a full touch target, dimmed when [pending]. */
@Composable
fun ComposerTool(
  icon: ChiefIcon,
  key: String,
  enabled: Boolean = true,
  pending: Boolean = !enabled,
  iconRotation: Float = 0f,
  onClick: () -> Unit,
) {
  val c = Chief.colors
  // pending defaults to !enabled, so a disabled tool dims unless the caller passes pending
  // explicitly. An enabled tool can also be dimmed while it still takes clicks.
  Box(
    modifier =
      Modifier.size(TOUCH)
        .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
        .alpha(if (pending) 0.45f else 1f)
        .semantics { contentDescription = key },
    contentAlignment = Alignment.Center,
  ) {
    Box(Modifier.size(40.dp).background(c.subtle, CircleShape), contentAlignment = Alignment.Center) {
      // Only the icon rotates; the round background stays put.
      ChiefIconView(
        icon,
        c.textSecondary,
        18.dp,
        modifier = Modifier.rotate(iconRotation)
      )
    }
  }
}

/** A warning row above the field: an alert icon, the notice text and a choose button. */
@Composable
fun ComposerFileNotice(
  summary: String,
  onChoose: () -> Unit,
) {
  val c = Chief.colors
  Row(
    modifier =
      Modifier.fillMaxWidth()
        .background(c.warningSoft, RoundedCornerShape(Tokens.Radius.md))
        .padding(start = Tokens.Space.s3, end = Tokens.Space.s1),
    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    ChiefIconView(ChiefIcon.ALERT, c.warning, 16.dp)
    // weight(1f) lets the text take the remaining width so the button stays at the end. Padding
    // the text, not the row, leaves the button's height unchanged.
    ChiefText(
      summary,
      ChiefType.small,
      c.text,
      modifier = Modifier.weight(1f).padding(vertical = Tokens.Space.s2),
    )
    TextButton(onClick = onChoose) { ChiefText("Choose files…", ChiefType.small, Chief.colors.text) }
  }
}
