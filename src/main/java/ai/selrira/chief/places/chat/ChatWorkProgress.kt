/*
 * Shows a live status block for one chat request from a WorkProgress snapshot, and hides the block
 * when the task state is "completed". Each incoming snapshot is combined with the one held in
 * state through keepingNewest, and that state is keyed by request id, so a new request starts
 * fresh. While the progress is not terminal and the lifecycle is at least STARTED, a loop advances
 * a displayed time once a second. That time feeds the timing, delay and "ago" texts. A Details
 * toggle shows the last progress and recovery times.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.WorkProgress
import ai.selrira.chief.client.WorkProgressClock
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType

import android.os.SystemClock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import kotlinx.coroutines.delay

@Composable
fun ChatWorkProgress(
    progress: WorkProgress,
    clock: WorkProgressClock?,
    label: String = "Chief",
    inline: Boolean = false,
    stateOverride: String? = null,
) {
    // Keyed on requestId, so a different request discards the previous snapshot and the details
    // toggle.
    val displayed = remember(progress.requestId) { mutableStateOf(progress) }
    var details by remember(progress.requestId) { mutableStateOf(false) }
    // The combined snapshot is computed during composition but written back only in SideEffect,
    // after the composition commits, so state is never changed mid-composition.
    val latest = displayed.value.keepingNewest(progress)
    SideEffect {
        if (displayed.value != latest) displayed.value = latest
    }
    // Marks the monotonic local time at which this snapshot arrived, so the loop can add elapsed
    // time that wall-clock changes cannot skew.
    val received = remember(
        latest.requestId,
        latest.sequence,
        latest.observedAt,
    ) { SystemClock.elapsedRealtime() }
    // Starts from the clock's time, or from the snapshot's observedAt when there is no clock.
    val now = remember(latest.requestId) {
        mutableStateOf(clock?.now() ?: latest.observedAt)
    }
    val lifecycle = LocalLifecycleOwner.current
    // The ticker restarts whenever the clock, the snapshot's identity, the terminal flag or the
    // lifecycle owner changes.
    LaunchedEffect(
        clock,
        latest.requestId,
        latest.sequence,
        latest.observedAt,
        latest.terminal,
        lifecycle,
    ) {
        // Once terminal, the displayed time stays at its last value.
        if (latest.terminal) return@LaunchedEffect
        // repeatOnLifecycle cancels the loop below STARTED and runs it again on return.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Advance the displayed time every second without ever moving it backwards.
            while (true) {
                val current = now.value
                val authenticated = clock?.now() ?: latest.observedAt
                // observedAt plus the time since receipt, with a floor of zero.
                val local = latest.observedAt.plusMillis(
                    (SystemClock.elapsedRealtime() - received).coerceAtLeast(0L)
                )
                // For example, current 10:00:05, clock 10:00:03 and local 10:00:06 give 10:00:06.
                now.value = maxOf(current, authenticated, local)
                delay(1_000)
            }
        }
    }
    val reportedState = stateOverride ?: latest.stateWords
    // Needs a clock whose recent() is true and a displayed time within 90 s of observedAt, so 95 s
    // later this is false.
    val canonical = clock != null && clock.recent() &&
        now.value.toEpochMilli() - latest.observedAt.toEpochMilli() <= 90_000L
    // The effects above are already registered, so only the visible block is skipped.
    if (latest.taskState == "completed") return
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (inline) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // An empty label drops the "label · " prefix and leaves only the state words.
                ChiefText(
                    text = "${if (label.isEmpty()) "" else "$label · "}$reportedState",
                    style = ChiefType.small,
                    color = Chief.colors.text,
                    modifier = Modifier
                        .weight(1f)
                        .semantics {
                            // Polite live region, so accessibility services announce state changes
                            // without interrupting.
                            liveRegion = LiveRegionMode.Polite
                        },
                )
                ChiefText(
                    latest.timingWords(now.value),
                    ChiefType.mono.at(11f),
                    Chief.colors.textSecondary,
                )
            }
            latest.summary?.let { ChiefText(it, ChiefType.small, Chief.colors.textSecondary) }
        } else {
            // The summary shares one line with the state here, as in "Chief · Running · Fetching".
            val summary = latest.summary?.let { " · $it" } ?: ""
            ChiefText(
                "${if (label.isEmpty()) "" else "$label · "}$reportedState$summary",
                ChiefType.small,
                Chief.colors.textSecondary,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
        latest.delayWords(now.value)?.let { ChiefText(it, ChiefType.small, Chief.colors.textSecondary) }
        if (!inline) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                ChiefText(
                    latest.timingWords(now.value),
                    ChiefType.mono.at(11f),
                    Chief.colors.textSecondary,
                )
                // Only the non-inline layout has this toggle, so inline mode never shows details.
                TextButton(onClick = { details = !details }) { Text("Details") }
            }
        }
        if (details) {
            // Both differences are clamped at zero, so a timestamp later than the displayed time
            // reads as zero instead of a negative duration.
            val seen = latest.lastProgressAt?.let {
                "Last progress ${WorkProgress.durationWords(
                    maxOf(0L, now.value.toEpochMilli() - it.toEpochMilli()),
                )} ago"
            } ?: "Last progress unavailable"
            ChiefText(seen, ChiefType.mono.at(11f), Chief.colors.textMuted)
            latest.lastRecoveryAt?.let {
                ChiefText(
                    "Last recovery check ${WorkProgress.durationWords(
                        maxOf(0L, now.value.toEpochMilli() - it.toEpochMilli()),
                    )} ago",
                    ChiefType.mono.at(11f),
                    Chief.colors.textMuted,
                )
            }
            // Marks a non-terminal status as recorded when the clock does not confirm the current
            // time.
            if (!canonical && !latest.terminal) {
                ChiefText("Recorded status", ChiefType.mono.at(11f), Chief.colors.textMuted)
            }
        }
    }
}
