/*
 * Draws a voice memo's loudness levels as a row of rounded bars, and wraps that drawing in a
 * control that can seek through the memo. ChatVoiceWaveformBars clamps any input that Drawing.pre
 * rejects and folds the levels into at most 64 bars. When a progress is given, it draws faded
 * bars, then a fully opaque copy clipped to the playhead, then a circle marker.
 * ChatVoiceWaveformScrubber turns position and duration into that progress. It sends accessibility
 * setProgress, arrow keys, taps and horizontal drags through one seek wrapper that clamps the
 * target to the memo and does nothing while disabled.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.Canvas
import ai.selrira.chief.guard.clearAndSetSemantics
import ai.selrira.chief.guard.onKeyEvent
import ai.selrira.chief.guard.pointerInput
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

@Composable
internal fun ChatVoiceWaveformBars(
    levels: List<Float>,
    modifier: Modifier = Modifier,
    progress: Float? = null,
    fromEnd: Boolean = false,
    clearSemantics: Boolean = true
) {
    // When Drawing.pre returns false, only the last 256 levels are kept, non-finite levels become
    // 0 and the rest are clamped, so [1.5, NaN] becomes [1.0, 0.0].
    val shown =
        if (
            Drawing.pre(
                levels.size <= 256 && levels.all { it.isFinite() && it in 0f..1f }
            ) {
                "only measured bounded levels reach waveform drawing"
            }
        ) {
            levels
        } else {
            levels.takeLast(256).map { if (it.isFinite()) it.coerceIn(0f, 1f) else 0f }
        }
    // A non-finite progress becomes null, so it is drawn as plain bars with no playhead.
    val shownProgress =
        if (Drawing.pre(progress == null || progress.isFinite() && progress in 0f..1f) {
                "a bounded timeline progress"
            }) {
            progress
        } else {
            progress?.takeIf(Float::isFinite)?.coerceIn(0f, 1f)
        }
    val accent = Chief.colors.accentText
    Canvas(
        if (clearSemantics) modifier.clearAndSetSemantics {} else modifier
    ) {
        if (shown.isEmpty()) return@Canvas
        val barWidth = 4.dp.toPx()
        val gap = 2.dp.toPx()
        // Capacity is how many 4dp bars fit the width, at least 1, and count never exceeds the
        // number of levels.
        val capacity = (size.width / barWidth).toInt().coerceAtLeast(1)
        val count = minOf(64, capacity, shown.size)
        // Each bar shows the loudest level of its slice; fromEnd keeps only the latest levels.
        fun drawBars(alpha: Float) {
            for (i in 0 until count) {
                // In spread mode, bar i covers levels from size*i/count up to size*(i+1)/count.
                // With 100 levels and 64 bars, bar 0 takes level 0 and bar 1 takes levels 1 and 2.
                // In fromEnd mode, each bar takes exactly one of the last count levels.
                val start = if (fromEnd) shown.size - count + i else shown.size * i / count
                val end = if (fromEnd) start + 1 else maxOf(start + 1, shown.size * (i + 1) / count)
                val peak = shown.subList(start, end).maxOrNull() ?: 0f
                // Heights run from 1dp at silence to 28dp at a peak of 1, centered vertically.
                val height = 1.dp.toPx() + peak * 27.dp.toPx()
                // fromEnd packs the bars against the right edge at a 4dp pitch; otherwise each
                // bar, only gap wide, is centered in its equal share of the width.
                val x = if (fromEnd) {
                    size.width - (count - i) * barWidth
                } else {
                    (i + 0.5f) * size.width / count - gap / 2
                }
                drawRoundRect(
                    color = accent.copy(alpha = alpha),
                    topLeft = Offset(x, (size.height - height) / 2),
                    size = Size(gap, height),
                    cornerRadius = CornerRadius(gap / 2)
                )
            }
        }
        if (shownProgress == null) {
            drawBars(1f)
            return@Canvas
        }
        // A bar that straddles the playhead shows its played part opaque and the rest faded.
        drawBars(0.35f)
        clipRect(right = size.width * shownProgress) { drawBars(1f) }
        // The circle's radius is barWidth, so its center is clamped to keep it horizontally inside
        // the canvas at 0 and 1.
        val head = (size.width * shownProgress).coerceIn(barWidth, size.width - barWidth)
        drawCircle(accent, barWidth, Offset(head, size.height / 2))
    }
}

@Composable
internal fun ChatVoiceWaveformScrubber(
    envelope: ChatVoiceEnvelope,
    positionMs: Int,
    durationMs: Int,
    enabled: Boolean,
    seek: (Int) -> Unit,
    words: (Int) -> String
) {
    // durationMs must be positive, because the progress passed down divides by it.
    pre(durationMs > 0 && positionMs in 0..durationMs) { "a position within the memo" }
    // Rebuilt only when enabled, seek or durationMs change; a target outside the memo is clamped,
    // so a left arrow at 3000 ms seeks to 0.
    val safeSeek = remember(enabled, seek, durationMs) {
        { target: Int -> if (enabled) seek(target.coerceIn(0, durationMs)) }
    }
    val progressSemantics = Modifier
        .fillMaxWidth()
        .height(44.dp)
        .semantics {
            contentDescription = "Voice memo position"
            stateDescription = "${words(positionMs)} of ${words(durationMs)}"
            progressBarRangeInfo =
                ProgressBarRangeInfo(positionMs.toFloat(), 0f..durationMs.toFloat())
            if (enabled) {
                setProgress(
                    action = {
                        try {
                            safeSeek(it.toInt())
                        } catch (e: Throwable) {
                            if (!Boundary.contains(e)) throw e
                            Boundary.workEnded()
                        }
                        true
                    }
                )
            }
        }
    // Only key-down events count; left and right jump 5 seconds from the current position, and
    // focus is allowed only while enabled.
    val keyboard =
        progressSemantics.onKeyEvent { event ->
            if (event.type !=
                androidx.compose.ui.input.key.KeyEventType.KeyDown
            ) {
                return@onKeyEvent false
            }
            when (event.key) {
                androidx.compose.ui.input.key.Key.DirectionLeft -> {
                    safeSeek(positionMs - 5_000)
                    true
                }

                androidx.compose.ui.input.key.Key.DirectionRight -> {
                    safeSeek(positionMs + 5_000)
                    true
                }

                else -> false
            }
        }.focusable(enabled)
    val scrub =
        keyboard
            .pointerInput(durationMs, enabled) {
                // The tap's x fraction is scaled to milliseconds, so x 150 on a 300-wide control
                // over 60000 ms seeks to 30000. The width is kept at least 1 to avoid dividing by
                // zero.
                detectTapGestures { safeSeek((it.x / size.width.coerceAtLeast(1) * durationMs).toInt()) }
            }
            .pointerInput(durationMs, enabled) {
                // Each drag movement seeks to the finger's absolute position, not by the drag
                // delta.
                detectHorizontalDragGestures { change, _ ->
                    safeSeek((change.position.x / size.width.coerceAtLeast(1) * durationMs).toInt())
                }
            }
    // clearSemantics is false so the position semantics built above stay on the bars.
    ChatVoiceWaveformBars(
        envelope.levels,
        modifier = scrub,
        progress = (positionMs / durationMs.toFloat()).coerceIn(0f, 1f),
        clearSemantics = false
    )
}
