package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.RunLine
import ai.selrira.chief.client.places.RunStatus
import ai.selrira.chief.client.places.RunTone
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatPersonMessage
import ai.selrira.chief.places.chat.ChatSpeaker
import ai.selrira.chief.places.chat.ChatSpeakerHeader
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.unit.dp

import java.time.Duration
import java.time.Instant

import kotlinx.coroutines.delay

/**
 * The log of a Builder chat, read top to bottom, oldest first: each request that was said, and each
 * run beneath it. Only the newest run is live and gets the stop and pick-up actions.
 */
@Composable
fun BuilderLog(
    chat: BuilderChat,
    stop: () -> Unit,
    pickUp: () -> Unit,
    end: @Composable (BuilderEntry.Worked, live: Boolean) -> Unit,
) {
    val entries = chat.entries
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4)) {
        entries.forEachIndexed { index, entry ->
            val live = index == entries.lastIndex
            when (entry) {
                is BuilderEntry.Said ->
                    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
                        ChatSpeakerHeader(ChatSpeaker.Me, null, null)
                        // A request without meta is labelled "Sent".
                        ChatPersonMessage(entry.words, entry.meta ?: "Sent")
                    }
                is BuilderEntry.Worked ->
                    BuilderRun(entry, live, if (live) stop else null, if (live) pickUp else null, end)
            }
        }
        // The request is in but no run has shown up yet.
        if (chat.sending && entries.lastOrNull() is BuilderEntry.Said) BuilderStarting()
    }
}

/**
 * One run in the log: the speaker row with the run's word and, while it runs, its duration; the
 * lines it has said so far; and beneath them Stop while it runs, the restart words and Pick up on an
 * interrupted run, or [end] otherwise.
 */
@Composable
fun BuilderRun(
    run: BuilderEntry.Worked,
    live: Boolean,
    stop: (() -> Unit)?,
    pickUp: (() -> Unit)?,
    end: @Composable (BuilderEntry.Worked, live: Boolean) -> Unit,
) {
    val dictionary = Chief.colors
    // Kept across recompositions and only moved by the ticker below, so the shown duration
    // advances in one-second steps.
    val clock = remember { mutableStateOf(Instant.now()) }
    val running = run.status == RunStatus.RUNNING
    val started = run.startedAt
    if (running) {
        val ticker = run.runId
        // Keyed on runId, so a new run restarts the ticker; the effect leaves composition and
        // stops once the run is no longer running. The first wait is a full second because clock
        // was just set.
        LaunchedEffect(ticker) {
            delay(1_000)
            while (true) { clock.value = Instant.now(); delay(1_000) }
        }
    }
    // Only a running run shows a duration: a start 75 s before clock gives 1 min 15 s.
    val time = if (!running) null else Duration.between(started, clock.value)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        ChatSpeakerHeader(ChatSpeaker.Chief(null), null, BuilderWords.doing(run.status, time))
        // A finished run that said nothing gets no line column at all.
        if (run.lines.isNotEmpty() || running) {
            // The spoken lines are announced politely as they change.
            Column(
                Modifier.padding(start = Tokens.Space.s2).semantics { liveRegion = LiveRegionMode.Polite },
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                run.lines.forEach { BuilderLine(it, interrupted = run.status == RunStatus.INTERRUPTED) }
                // Keeps a spinner on screen while running even when every line so far is done or a
                // problem.
                if (running && run.lines.none { it.tone == RunTone.WORK })
                    BuilderLine(RunLine("Chief is working", RunTone.WORK), interrupted = false)
            }
        }
        when {
            running ->
                if (stop != null && run.runId != null)
                    ChiefButton(stop, ButtonKind.QUIET, true,
                        modifier = Modifier.semantics { contentDescription = "Stop Chief" }) {
                        ChiefText("Stop", ChiefType.small, Chief.colors.text)
                    }
            run.status == RunStatus.INTERRUPTED -> {
                ChiefText("Chief was restarted while it worked on this.", ChiefType.voice, dictionary.text)
                if (pickUp != null) ChiefButton(pickUp, ButtonKind.PRIMARY, true) {
                    ChiefText("Pick up", ChiefType.small, Chief.colors.text)
                }
            }
            else -> end(run, live)
        }
    }
}

/**
 * Shown between a sent request and the first run: "Starting…" in the Chief voice with a small spinner.
 */
@Composable
fun BuilderStarting() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChatSpeakerHeader(ChatSpeaker.Chief(null), null, "Starting\u2026")
        CircularProgressIndicator(Modifier.size(14.dp), Chief.colors.textMuted, strokeWidth = 2.dp)
    }
}

/**
 * One spoken step of a run beside its tone mark on the same row: the spinner for a line still being
 * worked on, a quiet check for one that finished, the alert mark for a problem. On an interrupted
 * run, lines still marked as work show as problems.
 */
@Composable
fun BuilderLine(line: RunLine, interrupted: Boolean) {
    // Empty text would leave a mark with no words beside it.
    pre(line.text.isNotEmpty()) { "a line says something" }
    val dictionary = Chief.colors
    // An interrupted run will not finish its work lines, so they show the alert mark instead of
    // spinning for good.
    val tone = if (interrupted && line.tone == RunTone.WORK) RunTone.PROBLEM else line.tone
    Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(16.dp), contentAlignment = Alignment.Center) {
            when (tone) {
                RunTone.WORK -> CircularProgressIndicator(Modifier.size(12.dp), dictionary.textMuted, strokeWidth = 1.5.dp)
                RunTone.DONE -> ChiefIconView(ChiefIcon.CHECK, dictionary.textMuted, 14.dp)
                RunTone.PROBLEM -> ChiefIconView(ChiefIcon.ALERT, dictionary.warning, 14.dp)
            }
        }
        ChiefText(line.text, ChiefType.small,
            if (tone == RunTone.WORK) dictionary.text else dictionary.textSecondary)
    }
}
