/*
 * Gives each status one fixed set of words, colour pair and drawn mark, and renders them as
 * badges, reason-and-fix lines and navigation meta rows. Each composable checks its argument
 * combinations with pre before drawing. inkOf turns a StatusInk into a (ground, ink) colour pair
 * from Chief.colors. StatusMark draws the status shape on an 8 dp canvas through drawMark, so
 * every badge shows colour, shape and words together.
 */
package ai.selrira.chief.theme

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.Canvas
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/** The ground and ink pair a status is drawn in. */
enum class StatusInk { ACCENT, WARNING, DANGER, SUCCESS, NEUTRAL, MUTED }

/** The mark a status carries beside its colour, so it reads without colour too. */
enum class StatusShape { DOT, RING, DASHED_RING, DIAMOND, HOLLOW_DIAMOND, SQUARE, BARS, CROSS }

/** A status said the same way everywhere: its words, its ink and its mark. */
enum class ChiefStatus(val words: String, val ink: StatusInk, val shape: StatusShape) {
  /**
   * WORKING and ONLINE share ink and shape and differ only in words. StatusBadge pulses only
   * WORKING.
   */
  WORKING("Working", StatusInk.SUCCESS, StatusShape.DOT),
  WAITING_ON_YOU("Waiting on you", StatusInk.ACCENT, StatusShape.DIAMOND),
  /**
   * WAITING_ON and WAITING look the same. StatusBadge requires WAITING_ON to come with a name and
   * appends it to the words.
   */
  WAITING_ON("Waiting on", StatusInk.NEUTRAL, StatusShape.HOLLOW_DIAMOND),
  WAITING("Waiting", StatusInk.NEUTRAL, StatusShape.HOLLOW_DIAMOND),
  FAILED("Failed", StatusInk.DANGER, StatusShape.CROSS),
  PAUSED("Paused", StatusInk.WARNING, StatusShape.BARS),
  QUIET("Quiet", StatusInk.MUTED, StatusShape.DASHED_RING),
  STOPPED("Stopped", StatusInk.MUTED, StatusShape.SQUARE),
  ONLINE("Online", StatusInk.SUCCESS, StatusShape.DOT),
  OFFLINE("Offline", StatusInk.MUTED, StatusShape.RING),
  EXPIRED("Expired", StatusInk.WARNING, StatusShape.DASHED_RING);

  companion object {
    /** The status whose words these are, or null for words no status says. */
    fun of(words: String): ChiefStatus? = entries.firstOrNull { it.words == words }

    /** A computer is online or paused as its words say, and offline otherwise. */
    fun computer(words: String): ChiefStatus = when (val status = of(words)) {
      // Every other result, including null, becomes OFFLINE. For example, "Working" resolves to
      // WORKING and then falls through to OFFLINE.
      ONLINE, PAUSED -> status
      else -> OFFLINE
    }
  }
}

/** Why something looks like it does: short label opens a quiet popover. */
@Composable
fun FactBadge(words: String, warning: Boolean = false, explains: String? = null, modifier: Modifier = Modifier) {
  // The words must not be empty. An explanation may be absent, but it may not be an empty string.
  pre(words.isNotEmpty()) { "a fact is said in words" }; pre(explains == null || explains.isNotEmpty()) { "an explanation is a sentence" }
  val c = Chief.colors
  val (bg, fg) = inkOf(if (warning) StatusInk.WARNING else StatusInk.NEUTRAL)
  // Clicking the badge sets this flag and dismissing the popup clears it. It lives only as long as
  // this composition.
  var showExplain by remember { mutableStateOf(false) }
  Box(modifier) {
    Box(
      Modifier
        .heightIn(min = 18.dp)
        .background(bg, RoundedCornerShape(Tokens.Radius.sm))
        .then(if (explains != null) Modifier.clickable(onClickLabel = "What it means", role = Role.Button) { showExplain = true } else Modifier)
        .padding(horizontal = 6.dp), contentAlignment = Alignment.Center,
    ) {
      ChiefText(words, ChiefType.Label, fg, maxLines = 1)
    }
    // explains is checked again so that it is non-null inside the popup. With a focusable popup,
    // an outside tap or back press calls onDismissRequest.
    if (showExplain && explains != null) Popup(onDismissRequest = { showExplain = false }, properties = PopupProperties(focusable = true)) {
      Box(Modifier.widthIn(max = 300.dp).chiefCard(c).padding(Tokens.Space.s3)) {
        ChiefText(explains, ChiefType.Small, c.textSecondary)
      }
    }
  }
}

/** A status you can read in gray: color, then shape, then words. Never one alone. */
@Composable
fun StatusBadge(status: ChiefStatus, words: String? = null, modifier: Modifier = Modifier) {
  // Together these two rules mean WAITING_ON needs non-blank words, STOPPED may have words or not,
  // and every other status must pass null.
  pre(status != ChiefStatus.WAITING_ON || !words.isNullOrBlank()) { "Waiting on names its person" }
  pre(words == null || status == ChiefStatus.WAITING_ON || status == ChiefStatus.STOPPED) { "only Waiting on and Stopped name someone" }
  val (bg, ink) = inkOf(status.ink)
  val label = when {
    status == ChiefStatus.WAITING_ON -> "Waiting on $words"
    // Blank words pass the precondition but fall through to plain "Stopped", so "  " shows no
    // name.
    status == ChiefStatus.STOPPED && !words.isNullOrBlank() -> "Stopped by $words"
    else -> status.words
  }
  Row(
    modifier.heightIn(min = 22.dp).background(bg, RoundedCornerShape(Tokens.Radius.sm)).padding(horizontal = Tokens.Space.s2),
    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    // The mark sits in an 8 dp box. The pulse flag is true only for WORKING.
    Box(Modifier.size(8.dp).livePulse(ink, rememberPulse(status == ChiefStatus.WORKING))) { StatusMark(status.shape, ink) }
    ChiefText(label, ChiefType.Label, ink, maxLines = 1)
  }
}

/** Reason plus fix, in a rect you can see. Never one colored word. */
@Composable
fun FixLine(reason: String, fixWords: String, modifier: Modifier = Modifier, fix: () -> Unit) {
  pre(reason.isNotEmpty() && fixWords.isNotEmpty()) { "a reason and its fix" }
  val c = Chief.colors; val t = ChiefType
  Row(modifier, verticalAlignment = Alignment.CenterVertically) {
    // The weight with fill = false lets the reason shrink to one truncated line, so the separator
    // and fix words keep their width.
    ChiefText(reason, t.Small, c.textSecondary, Modifier.weight(1f, fill = false), maxLines = 1)
    ChiefText(" · ", t.Small, c.textSecondary, maxLines = 1)
    // The click target is at least 24 dp tall. Screen readers hear fix and reason together, for
    // example "Retry: Network down".
    Box(Modifier.heightIn(min = 24.dp).clickable(role = Role.Button, onClick = fix).semantics { contentDescription = "$fixWords: $reason" }, contentAlignment = Alignment.CenterStart) {
      val annotated = buildAnnotatedString { withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) { append(fixWords) } }
      // Plain Text is used here so the underlined annotated string can be shown. Clip cuts off fix
      // words that do not fit, with no ellipsis.
      Text(annotated, color = c.text, style = t.Small.text, overflow = TextOverflow.Clip, maxLines = 1)
    }
  }
}

/**
 * Mark in the status color, then the words in mono: in the status color when the
 * status waits on you, muted otherwise.
 */
@Composable
fun StatusMeta(status: ChiefStatus, words: String, modifier: Modifier = Modifier) {
  // Only these three statuses are accepted. Any other status fails the precondition.
  pre(status == ChiefStatus.WAITING_ON_YOU || status == ChiefStatus.WORKING || status == ChiefStatus.FAILED) { "a navigation row shows only news" }
  pre(words.isNotEmpty()) { "the meta has words" }
  val (_, ink) = inkOf(status.ink)
  // The mark and text are merged into one semantics node described as words plus meta, for example
  // "Failed, 2 retries".
  Row(modifier.semantics(mergeDescendants = true) { contentDescription = "${status.words}, $words" }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
    StatusMark(status.shape, ink)
    // When quiet is true, meaning WAITING_ON_YOU, the text takes the status ink. WORKING and
    // FAILED show muted text.
    val quiet = status == ChiefStatus.WAITING_ON_YOU
    ChiefText(words, ChiefType.Mono.at(12.5f), if (quiet) ink else Chief.colors.textMuted, maxLines = 1)
  }
}

/**
 * Returns (ground, ink). NEUTRAL and MUTED share the subtle ground and differ only in the ink
 * colour.
 */
@Composable fun inkOf(ink: StatusInk): Pair<Color, Color> { val c = Chief.colors; return when (ink) {
  StatusInk.ACCENT -> c.accentSoft to c.accentText; StatusInk.WARNING -> c.warningSoft to c.warning; StatusInk.DANGER -> c.dangerSoft to c.danger
  StatusInk.SUCCESS -> c.successSoft to c.success; StatusInk.NEUTRAL -> c.subtle to c.textSecondary; StatusInk.MUTED -> c.subtle to c.textMuted
} }

/** One shape family at 8 dp, same optical weight. */
@Composable
fun StatusMark(shape: StatusShape, color: Color, modifier: Modifier = Modifier) {
  Canvas(modifier.size(8.dp)) { drawMark(shape, color) }
}

fun DrawScope.drawMark(shape: StatusShape, color: Color) {
  // Every shape is laid out from the width alone, so the canvas is assumed to be square. At
  // density 2, s is 16 px and the stroke is 2.5 px.
  val s = size.width; val stroke = Stroke(1.25.dp.toPx())
  // The diamond's corners sit at the midpoints of the four edges. DIAMOND fills it and
  // HOLLOW_DIAMOND strokes it.
  val diamond = Path().apply { moveTo(s / 2, 0f); lineTo(s, s / 2); lineTo(s / 2, s); lineTo(0f, s / 2); close() }
  when (shape) {
    StatusShape.DOT -> drawCircle(color, radius = s / 2)
    // Taking half the stroke off the radius keeps the whole ring inside the canvas: 8 − 1.25 =
    // 6.75 px at 16 px.
    StatusShape.RING -> drawCircle(color, radius = s / 2 - stroke.width / 2, style = stroke)
    // Dashes are s/5 long with gaps of s/6, which is 3.2 px on and about 2.67 px off at 16 px.
    StatusShape.DASHED_RING -> drawCircle(color, radius = s / 2 - stroke.width / 2,
      style = Stroke(stroke.width, pathEffect = androidx.compose.ui.graphics.PathEffect.dashPathEffect(floatArrayOf(s / 5, s / 6))))
    StatusShape.DIAMOND -> drawPath(diamond, color)
    StatusShape.HOLLOW_DIAMOND -> drawPath(diamond, color, style = stroke)
    // Insetting 10% on each side leaves a square 80% of the canvas, which is 12.8 px at 16 px.
    StatusShape.SQUARE -> { val p = s * 0.1f; drawRect(color, Offset(p, p), Size(s * 0.8f, s * 0.8f)) }
    // Two bars, each 25% wide, run over 15–40% and 60–85% of the width, leaving equal 15% margins
    // and a 20% gap.
    StatusShape.BARS -> { val w = s * 0.25f; drawRect(color, Offset(s * 0.15f, 0f), Size(w, s)); drawRect(color, Offset(s * 0.6f, 0f), Size(w, s)) }
    // The lines run corner to corner at 1.3 times the stroke width, so 3.25 px when the stroke is
    // 2.5 px.
    StatusShape.CROSS -> { drawLine(color, Offset(0f, 0f), Offset(s, s), stroke.width * 1.3f); drawLine(color, Offset(s, 0f), Offset(0f, s), stroke.width * 1.3f) }
  }
}
