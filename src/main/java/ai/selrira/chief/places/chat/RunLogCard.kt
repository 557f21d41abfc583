package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.LogForm
import ai.selrira.chief.client.places.LogKind
import ai.selrira.chief.client.places.LogLine
import ai.selrira.chief.client.places.LogMark
import ai.selrira.chief.client.places.RunLog
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.drawBehind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.livePulse
import ai.selrira.chief.theme.rememberPulse

import android.content.ActivityNotFoundException

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The gap between the parts of a run's log, in both chat and page. */
val LOG_GAP = 8.dp

/**
 * A run's log. PHONE shows a cut of the recent lines and, with a way in, opens the
 * whole log on a tap; PAGE starts unfolded. With an outcome, its text and evidence
 * come first and the lines sit under a fold.
 *
 *     RunLogView(log, LogForm.PAGE, onOpen = { …notes… })
 */
@Composable
fun RunLogView(
    log: RunLog,
    form: LogForm,
    /** Opens the whole log: a PHONE card opens it on a tap, and a fold uses it while folded. */
    onOpen: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    /** Leaves the outcome's text out; its evidence and the fold stay. */
    hideOutcome: Boolean = false,
) {
    val colors = Chief.colors
    // With no lines held and none earlier there is nothing to fold or cut, so neither a fold nor a
    // body is drawn.
    val empty = log.lines.isEmpty() && log.earlier == 0

    // Keyed to the item and the form: another run starts from its form's fold again.
    val item = log.item
    // PAGE starts unfolded and PHONE folded; flipping the state later does not change the form
    // passed in.
    val unfolded = remember(item?.id, form) { mutableStateOf(form == LogForm.PAGE) }
    val toggle = { unfolded.value = !unfolded.value }

    // Only a PHONE card with a way in opens the whole log on a tap.
    val open = if (onOpen != null && form == LogForm.PHONE) {
        // This makes the whole column the tap target, and the fold labels inside keep their own
        // taps.
        Modifier.clickable(
            role = androidx.compose.ui.semantics.Role.Button,
            onClickLabel = "Open the whole log",
            onClick = onOpen,
        )
    } else Modifier

    Column(
        modifier = modifier.fillMaxWidth().then(open),
        verticalArrangement = Arrangement.spacedBy(LOG_GAP),
    ) {
        log.takenOver?.let { over ->
            // When the run was taken over, at the local clock time.
            val at = over.at?.let {
                // HH is the 24-hour clock, so a takeover at 14:05 reads "14:05", not "2:05".
                DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(it)
            } ?: "earlier"
            ChiefText(
                log.takenOverWords(at),
                ChiefType.small, color = colors.warning,
            )
        }

        log.outcome?.let { outcome ->
            if (!hideOutcome) ChatMarkdown(outcome.text, ChiefType.small)
            if (outcome.evidence.isNotEmpty()) RunLogEvidence(outcome.evidence)

            // The fold label always starts with an arrow, which keeps RunLogFold's non-empty
            // precondition met.
            if (!empty) {
                RunLogFold(
                    "${if (unfolded.value) "▾" else "▸"} ${log.whatItDidWords}",
                    // Folded, the fold opens the whole log when there is a way in;
                    // otherwise it toggles.
                    if (onOpen != null && !unfolded.value) onOpen else toggle,
                )
                // Unfolded, the body is always cut as PAGE, whatever form this view was given.
                if (unfolded.value) RunLogBody(log, LogForm.PAGE, onToggle = onOpen ?: toggle)
            }
        } ?: run {
            // No outcome yet: the lines themselves, as the full page once unfolded.
            if (!empty) RunLogBody(log, if (unfolded.value) LogForm.PAGE else form, onToggle = onOpen ?: toggle)
        }

        log.privateStepsWords?.let {
            ChiefText(it, ChiefType.small, color = colors.textMuted)
        }
    }
}

/** The outcome's evidence; links among it open on a tap. */
@Composable
fun RunLogEvidence(evidence: List<String>) {
    val colors = Chief.colors
    val uriHandler = LocalUriHandler.current
    // Callers check for evidence first; an empty list breaks this precondition rather than drawing
    // a lone "Evidence" label.
    pre(evidence.isNotEmpty()) { "evidence to show" }

    // The chips flow and wrap rather than sit in a fixed line.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        ChiefText("Evidence", ChiefType.small, color = colors.textMuted)
        evidence.forEachIndexed { index, chip ->
            if (index > 0) ChiefText("·", ChiefType.small, color = colors.textMuted)
            if (chip.startsWith("https://") || chip.startsWith("http://")) {
                // A link no app opens, or one that doesn't parse, is left alone.
                ChiefText(
                    chip, ChiefType.small, color = colors.accentText,
                    modifier = Modifier.clickable(role = androidx.compose.ui.semantics.Role.Button) {
                        // A link that fails to open leaves the tap with no effect and no message.
                        try {
                            uriHandler.openUri(chip)
                        } catch (e: ActivityNotFoundException) {
                        } catch (e: IllegalArgumentException) {
                        }
                    },
                )
            } else ChiefText(chip, ChiefType.small, color = colors.text)
        }
    }
}

/** The lines of a run: in chapters when the log asks for them, otherwise one flat column. */
@Composable
fun RunLogLines(log: RunLog, lines: List<LogLine>) {
    // When the log declines chapters, milestones show as plain lines with their marks.
    if (!log.chapters(lines)) {
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            lines.forEach { RunLogLine(it) }
        }
        return
    }

    // Each milestone opens a chapter and the lines after it nest under it; lines
    // before any milestone form a chapter of their own.
    val chapters = ArrayList<Pair<LogLine?, MutableList<LogLine>>>()
    // For example, [a, M1, b, c, M2] becomes (none, [a]), (M1, [b, c]) and (M2, []). A milestone
    // with nothing after it shows only its opener row.
    for (line in lines) {
        if (line.kind == LogKind.MILESTONE) {
            chapters.add(line to mutableListOf())
            continue
        }
        // Only the first run of lines before any milestone can open a chapter without an opener,
        // so there is at most one such chapter, and it comes first.
        if (chapters.isNotEmpty()) chapters.last().second.add(line)
        else chapters.add(null to mutableListOf(line))
    }

    // Nested work hangs off a vertical rule in the line color.
    val rule = Chief.colors.line
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        for ((opener, work) in chapters) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                opener?.let {
                    RunLogRow(
                        it,
                        { ChiefText(it.n.toString(), ChiefType.label, color = Chief.colors.textMuted) },
                        ChiefType.small.copy(weight = 600), Chief.colors.text,
                    )
                }
                // The rule is drawn 8dp in from the edge, and the text sits 9dp to its right. A
                // chapter with no opener gets neither the indent nor the rule.
                if (work.isNotEmpty()) Column(
                    modifier = (if (opener == null) Modifier
                    else Modifier
                        .padding(start = 8.dp)
                        .drawBehind {
                            drawLine(
                                rule, Offset(0f, 0f), Offset(0f, size.height),
                                strokeWidth = 1.dp.toPx(),
                            )
                        }
                        .padding(start = 9.dp)),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) { work.forEach { RunLogLine(it) } }
            }
        }
    }
}

/** The body of a run: the cut, and the fold that opens the rest. */
@Composable
fun RunLogBody(log: RunLog, form: LogForm, onToggle: () -> Unit) {
    val cut = log.cut(form)
    // Folded lines the log doesn't hold can only be named; ones it holds get a fold.
    val hidden = log.lines.size - cut.shown.size
    if (cut.folded > 0 && hidden == 0) {
        ChiefText(
            "${cut.folded} earlier lines are not shown.",
            ChiefType.small, color = Chief.colors.textMuted,
        )
    } else if (cut.folded > 0) {
        RunLogFold("▸ ${cut.folded} earlier", onToggle)
    }
    RunLogLines(log, cut.shown)
}

/** A tappable fold label in the accent color. */
@Composable
fun RunLogFold(label: String, onClick: () -> Unit) {
    // The label is the only tap target for the fold, so an empty one could not be tapped.
    pre(label.isNotEmpty()) { "a fold says something" }
    ChiefText(
        label, ChiefType.small, color = Chief.colors.accentText,
        modifier = Modifier.clickable(role = androidx.compose.ui.semantics.Role.Button, onClick = onClick),
    )
}

/** A line's mark: a pulsing dot while working, otherwise its glyph in the mark's color. */
@Composable
fun RunLogMark(mark: LogMark) {
    val colors = Chief.colors
    // WORK is taken out first because it draws a dot rather than a glyph. Marks with no listed
    // color fall back to muted.
    when (mark) {
        LogMark.WORK -> {
            Box(
                modifier = Modifier.padding(top = 5.dp).size(7.dp)
                    .livePulse(colors.success, rememberPulse(live = true))
                    .background(colors.success, CircleShape),
            )
        }
        else -> {
            val tint = when (mark) {
                LogMark.DONE -> colors.success
                LogMark.FAILED -> colors.danger
                LogMark.LAPSE -> colors.warning
                LogMark.COMMENT, LogMark.ASK -> colors.accentText
                else -> colors.textMuted
            }
            ChiefText(mark.glyph, ChiefType.label, color = tint)
        }
    }
}

/** One line of the log: marks that need attention keep the full text color, the rest are dimmer. */
@Composable
fun RunLogLine(line: LogLine) {
    val colors = Chief.colors
    // WORK counts as needing attention here, alongside FAILED, LAPSE and ASK.
    val label = line.mark in setOf(LogMark.FAILED, LogMark.LAPSE, LogMark.ASK, LogMark.WORK)
    RunLogRow(
        line, { RunLogMark(line.mark) },
        ChiefType.small, if (label) colors.text else colors.textSecondary,
    )
}

/**
 * One row: the gutter (a mark or a number), the line's text, and its clock time
 * when the line has one.
 */
@Composable
fun RunLogRow(
    line: LogLine,
    gutter: @Composable () -> Unit,
    style: ai.selrira.chief.theme.TypeStyle,
    text: androidx.compose.ui.graphics.Color,
) {
    val colors = Chief.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = androidx.compose.ui.Alignment.Top,
    ) {
        // The fixed 18dp gutter keeps the text aligned whether the gutter holds a mark or a
        // chapter number.
        Box(
            modifier = Modifier.width(18.dp).padding(top = 2.dp),
            contentAlignment = androidx.compose.ui.Alignment.Center,
        ) { gutter() }
        // The weight gives the text the leftover width, which pins the time stamp to the right
        // edge.
        ChiefText(line.text, style, color = text, modifier = Modifier.weight(1f))
        // Only a line with a time gets a stamp.
        if (line.at != null) {
            ChiefText(
                ai.selrira.chief.client.places.RunLog.clockWords(line.t),
                ChiefType.mono.at(11f).tabular(),
                color = colors.textMuted,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}
