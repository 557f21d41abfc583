package ai.selrira.chief.places.chat

import ai.selrira.chief.client.WorkProgress
import ai.selrira.chief.client.WorkProgressClock
import ai.selrira.chief.client.places.WorkLine
import ai.selrira.chief.client.places.WorkLineState
import ai.selrira.chief.client.places.WorkLines
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.HaloMark
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay

/**
 * How a machine's work lands in a turn: the whisper link, the work line —
 * halo + who + one calm line of what it is doing now, with finished steps
 * checked off underneath — and the decided question.
 */
/**
 * The face's column: halo marks sit in it, so they line up with the chat's
 * faces down the transcript.
 */
val MARK_COLUMN = CHAT_FACE

/** The whisper-link button — the one oxygen recipe the turn's links share. */
@Composable
fun QuietLink(
    words: String,
    enabled: Boolean = true,
    accent: Boolean = false,
    action: () -> Unit,
) {
    pre(words.isNotEmpty()) { "a link says something" }
    val colors = Chief.colors
    Box(
        Modifier
            .heightIn(min = TOUCH)
            .clickable(enabled = enabled, role = Role.Button, onClick = action),
        contentAlignment = Alignment.CenterStart,
    ) {
        ChiefText(
            words,
            ChiefType.small.at(13f),
            if (!enabled) {
                colors.textMuted
            } else if (accent) {
                colors.accentText
            } else {
                colors.textSecondary
            },
        )
    }
}

/**
 * The work line for one turn: halo, who, the head words with an optional clock, chevron and stop
 * action, then steps, detail, footer and whisper chips. `pre` requires that stop comes only with
 * live or STOPPED work.
 */
@Composable
fun QuietWork(
    line: WorkLine,
    progress: WorkProgress?,
    clock: WorkProgressClock?,
    modifier: Modifier = Modifier,
    head: String? = null,
    stop: (() -> Unit)? = null,
    stopping: Boolean = false,
    /** When set, tapping the head opens and closes [detail]. */
    expandable: Boolean = false,
    /** Shown under the head while an expandable line is open. */
    detail: (@Composable () -> Unit)? = null,
    /** Shown under everything else. */
    footer: @Composable () -> Unit = {},
    /** The whisper chips; `more` opens under them when toggled. */
    chips: List<String> = emptyList(),
    more: (@Composable () -> Unit)? = null,
) {
    // A stop action only belongs to live work, or to a stopped turn that
    // hasn't been confirmed yet.
    pre(stop == null || line.live || line.state == WorkLineState.STOPPED) {
        "Stop only on work that goes on, or an unconfirmed turn"
    }
    val colors = Chief.colors
    val compact = chatCompact()
    // Waiting for a machine or queued: the turn hasn't started yet.
    val queued = line.state == WorkLineState.WAITING_FOR_COMPUTER ||
        line.state == WorkLineState.QUEUED
    // Only the compact layout moves the spinner and doing line to a row of their own. The wide
    // layout keeps them in the head.
    val showWorking = compact && line.state == WorkLineState.WORKING
    // Saved across recreation and keyed on workId, so a different work in this slot starts
    // collapsed.
    val expanded = rememberSaveable(line.workId) { mutableStateOf(false) }
    // Only remembered, so it closes on recreation. It also resets when workId changes.
    val moreOpen = remember(line.workId) { mutableStateOf(false) }
    val toggleLabel = if (expanded.value) "Hide its steps" else "Show its steps"

    Row(
        modifier
            .fillMaxWidth()
            .padding(vertical = Tokens.Space.s1),
        horizontalArrangement = Arrangement.spacedBy(CHAT_GAP),
        verticalAlignment = Alignment.Top,
    ) {
        Box(Modifier.width(MARK_COLUMN).padding(top = 2.dp), contentAlignment = Alignment.TopCenter) {
            // A queued turn's halo is dimmed.
            HaloMark(18.dp, if (queued) Modifier.alpha(0.45f) else Modifier)
        }
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            val headModifier = if (expandable) {
                Modifier.clickable(
                    onClickLabel = toggleLabel,
                    role = Role.Button,
                ) { expanded.value = !expanded.value }.semantics {
                    // Screen readers hear the open state along with the toggle label.
                    stateDescription = if (expanded.value) "Expanded" else "Collapsed"
                }
            } else {
                Modifier
            }
            Row(Modifier.fillMaxWidth().then(headModifier), horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.CenterVertically) {
                ChiefText(line.who, ChiefType.uiStrong.at(14.5f), colors.text, maxLines = 1)
                Row(
                    Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // fill = false lets the head words shrink without claiming the rest of the
                    // row, so the clock and chevron follow right after the text.
                    QuietHead(line, head, showWorking, compact, Modifier.weight(1f, fill = false))
                    // QuietClock can still draw nothing when neither live progress nor
                    // line.elapsed gives words.
                    if (WorkLines.headClock(line) != null) {
                        QuietClock(line, progress, clock)
                    }
                    if (expandable) {
                        ChiefIconView(
                            ChiefIcon.CHEVRON,
                            colors.textMuted,
                            Tokens.Size.iconSmall,
                            modifier = if (expanded.value) Modifier.rotate(90f) else Modifier,
                        )
                    }
                }
                if (stop != null) {
                    Box(
                        Modifier
                            .heightIn(min = TOUCH)
                            .clickable(enabled = !stopping, onClickLabel = "Stop this work", role = Role.Button) { stop() }
                            .padding(horizontal = Tokens.Space.s2),
                        contentAlignment = Alignment.Center,
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                            ChiefIconView(ChiefIcon.STOP, colors.textSecondary, 12.dp)
                            ChiefText(
                                if (stopping) "Stopping…" else "Stop",
                                ChiefType.small.at(13f),
                                colors.textSecondary,
                            )
                        }
                    }
                }
            }
            if (showWorking) {
                // An indeterminate spinner and the current doing line.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // No spinner on a "waiting on …" line: nothing is turning.
                    if (line.doing?.startsWith("waiting on ") != true) {
                        CircularProgressIndicator(
                            Modifier.size(10.dp),
                            color = colors.textMuted,
                            strokeWidth = 1.5.dp,
                        )
                    }
                    ChiefText(
                        line.doing ?: "Working",
                        ChiefType.small.at(12.5f),
                        colors.textSecondary,
                        Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        maxLines = 2,
                    )
                }
            }
            // Expandable lines never show steps here. Any steps they show come through detail.
            // Other lines show steps only in these four states.
            if (!expandable && line.state in setOf(WorkLineState.WORKING, WorkLineState.QUEUED, WorkLineState.WAITING_FOR_COMPUTER, WorkLineState.STOPPED)) QuietSteps(line.steps)
            if (expandable && expanded.value) {
                // An expandable line without detail only turns its chevron.
                detail?.invoke()
            }
            footer()
            // The whispers wrap below the work, on their own row.
            if (chips.isNotEmpty() || more != null) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.Center,
                ) {
                    chips.forEach { chip ->
                        ChiefText(chip, ChiefType.small.at(12.5f), colors.textMuted, maxLines = 1)
                    }
                    if (more != null) {
                        QuietLink(if (moreOpen.value) "Less" else "More", accent = moreOpen.value) {
                            moreOpen.value = !moreOpen.value
                        }
                    }
                }
            }
            // The extra content opens under the chip row, outside the FlowRow, so it isn't wrapped
            // in with the chips.
            if (moreOpen.value && more != null) {
                Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                    more()
                }
            }
        }
    }
}

/**
 * The work's elapsed time: the time actually spent, ticking while the work
 * is live. It never estimates a total.
 */
@Composable
fun QuietClock(line: WorkLine, progress: WorkProgress?, clock: WorkProgressClock?) {
    val workId = line.workId
    // This starts from the clock's reading, so the first frame already has a time before the
    // ticker's first pass. A new work or clock starts it again.
    val now = remember(workId, clock) { mutableStateOf(clock?.now()) }
    // The ticker only runs while the screen is at least started.
    val lifecycle = LocalLifecycleOwner.current
    // progress?.terminal is a key, so the ticker restarts when the work turns terminal, and the
    // check below then ends it. The lifecycle key restarts it under a new owner.
    LaunchedEffect(clock, workId, progress?.terminal, lifecycle) {
        // With no progress, or finished progress, nothing ticks and the line's own elapsed words
        // are used.
        if (progress == null || progress.terminal) return@LaunchedEffect
        // The loop below is cancelled whenever the screen drops below STARTED and begins again on
        // return. while (true) ends only by that cancellation or by the effect leaving.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                now.value = clock?.now()
                delay(1_000)
            }
        }
    }
    // A live ticker shows its running time; otherwise the line's own elapsed
    // words, or nothing at all.
    val elapsed = if (progress != null && !progress.terminal) {
        progress.elapsed(now.value)?.let { WorkLines.clockWords(it) }
    } else {
        null
    } ?: line.elapsed ?: return
    ChiefText(
        elapsed,
        ChiefType.small.at(12f).tabular(),
        Chief.colors.textMuted,
        maxLines = 1,
    )
}

/**
 * The head words of a work line, chosen by state: blank when the compact progress row takes over,
 * the hand-off for WAITING_ON_YOU, a spinner for WORKING, and plain words otherwise.
 */
@Composable
fun QuietHead(
    line: WorkLine,
    head: String?,
    progressRow: Boolean,
    compact: Boolean,
    modifier: Modifier,
) {
    val colors = Chief.colors
    if (progressRow) {
        // The spinner + the doing line below take the head over.
        Spacer(modifier)
    } else if (line.state == WorkLineState.WAITING_ON_YOU) {
        // A plain hand-off, with the actual wait in the same muted voice.
        Row(modifier, verticalAlignment = Alignment.CenterVertically) {
            ChiefText(
                "waiting on you",
                ChiefType.small.at(13f).copy(weight = 600),
                colors.accentText,
                maxLines = 1,
            )
            val question = WorkLines.waitingHeadWords(line)
                .removePrefix("waiting on you")
                .replaceFirst(" ·", "\u00A0·")
            // When the head words are exactly "waiting on you", nothing is left, so the second
            // text is skipped.
            if (question.isNotEmpty()) {
                ChiefText(question, ChiefType.small.at(12.5f), colors.textMuted, maxLines = 1)
            }
        }
    } else if (line.state == WorkLineState.WORKING) {
        // A spinner beside the running head words.
        Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Same rule as the compact row: no spinner while the doing line reports a wait.
            if (line.doing?.startsWith("waiting on ") != true) {
                CircularProgressIndicator(
                    Modifier.size(10.dp),
                    color = colors.textMuted,
                    strokeWidth = 1.5.dp,
                )
            }
            ChiefText(
                WorkLines.headWords(line, head),
                ChiefType.small.at(13f),
                colors.textSecondary,
                Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                maxLines = 1,
            )
        }
    } else {
        ChiefText(
            WorkLines.headWords(line, head),
            ChiefType.small.at(13f),
            colors.textSecondary,
            modifier,
            maxLines = 2,
        )
    }
}

/**
 * One decided question, set heavier than the rest of the turn. The caller's
 * [affordance] sits under it; without one, a hint to reply in words.
 */
@Composable
fun QuietQuestion(question: String, affordance: (@Composable () -> Unit)? = null) {
    // Stricter than QuietLink: a question made only of whitespace is refused too.
    pre(question.isNotBlank()) { "a question to ask" }
    val colors = Chief.colors
    val shape = RoundedCornerShape(14.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .background(colors.accentSoft, shape)
            .border(Tokens.Border.hairline, colors.accentLine, shape)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ChiefText(question, ChiefType.voice.at(16.5f), colors.text)
        // The caller's affordance replaces the reply hint; it doesn't add to it.
        if (affordance != null) affordance() else {
            ChiefText(
                "or reply in words below",
                ChiefType.small.at(12.5f),
                colors.textMuted,
            )
        }
    }
}

/**
 * The completed steps, each quiet and checked, stacked under the work line.
 */
@Composable
fun QuietSteps(steps: List<String>) {
    // Empty steps emit nothing, so the parent's spacing adds no gap.
    if (steps.isEmpty()) return
    val colors = Chief.colors
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        steps.forEach { step ->
            // Every step shown is complete, so each carries the check.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                ChiefText("✓", ChiefType.small.at(13.5f), colors.success)
                ChiefText(step, ChiefType.small.at(13.5f), colors.textSecondary, Modifier.weight(1f))
            }
        }
    }
}
