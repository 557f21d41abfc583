/*
 * Shows a held "allow" that can still be undone before it takes effect. The surfaces are an inline
 * countdown row, a floating snackbar for the hold in HeldAllows.latest, and a dialog for
 * HeldAllows notices. Both countdown surfaces get their whole-second count from secondsLeft. That
 * function keeps a remembered clock value and updates it from a loop keyed on the target time. The
 * inline row hands Undo to its caller, the snackbar calls HeldAllows.undo with the hold's key, and
 * the snackbar and dialog emit nothing when HeldAllows has nothing for them.
 */
package ai.selrira.chief.theme

import ai.selrira.chief.guard.AlertDialog
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.guard.clearAndSetSemantics
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// Held-Allow cancel surface.

/**
 * Inline "Allowed · starts in N" line with an Undo action, counting down to [effectiveAtMs].
 */
@Composable
fun AllowedLine(
    effectiveAtMs: Long,
    onUndo: () -> Unit,
    modifier: Modifier = Modifier,
    label: String = "Allowed",
    maxSeconds: Int = 8,
) {
    val c = Chief.colors
    // Because secondsLeft reads a state value, this count changes as the clock ticks, and the text
    // and the spoken description below change with it.
    val secs = secondsLeft(effectiveAtMs, maxSeconds)
    Row(
        modifier
            .fillMaxWidth()
            .background(c.accentSoft, RoundedCornerShape(8.dp))
            .padding(start = Tokens.Space.s3, end = Tokens.Space.s1)
            .heightIn(min = Tokens.Size.target)
            .semantics { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier.weight(1f).clearAndSetSemantics {
                // The label, the separator and the count are spoken as this one phrase, with the
                // plural chosen from the count: 1 gives "starts in 1 second", and 3 gives "starts
                // in 3 seconds".
                contentDescription =
                    "$label, starts in $secs ${if (secs == 1) "second" else "seconds"}"
            },
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChiefText(label, ChiefType.uiStrong.at(14f), c.text, maxLines = 1)
            ChiefText("·", ChiefType.small, c.textSecondary, maxLines = 1)
            ChiefText(
                HeldAllowWords.startsIn(secs),
                ChiefType.mono,
                c.textSecondary,
                maxLines = 1,
            )
        }
        // The minimum height of Tokens.Size.target keeps the Undo tap area at least that tall,
        // even though the text is small.
        Box(
            Modifier
                .heightIn(min = Tokens.Size.target)
                .clickable(role = Role.Button, onClick = onUndo)
                .padding(horizontal = Tokens.Space.s3),
            contentAlignment = Alignment.Center,
        ) { ChiefText("Undo", ChiefType.uiStrong.at(14f), c.text, maxLines = 1) }
    }
}

/**
 * Floating snackbar for the latest [HeldAllows] hold, with one action: **Undo**. Renders nothing
 * while no hold is live.
 */
@Composable
fun HeldAllowSnackbar(modifier: Modifier = Modifier) {
    // With no live hold, the function returns before emitting anything, so the snackbar takes no
    // space.
    val v = HeldAllows.latest ?: return
    val c = Chief.colors
    // The snackbar passes 10 as maxSeconds, while the inline line defaults to 8.
    val secs = secondsLeft(v.effectiveAtMs, 10)
    val shape = RoundedCornerShape(Tokens.Radius.md)
    Box(
        modifier.fillMaxWidth().padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s3),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Applying widthIn before fillMaxWidth caps the bar at 560dp on wide screens. The bar uses
        // inverted colors, with c.text as the background and c.bg as the text.
        Row(
            Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .shadow(8.dp, shape)
                .background(c.text, shape)
                .padding(start = Tokens.Space.s4, end = Tokens.Space.s1)
                .heightIn(min = 48.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the message take whatever width remains, so the Undo button keeps
            // its size, and a long message wraps to two lines.
            ChiefText(
                "${v.words} · $secs s",
                ChiefType.small,
                c.bg,
                Modifier.weight(1f),
                maxLines = 2,
            )
            Box(
                Modifier
                    .heightIn(min = Tokens.Size.target)
                    .clickable(role = Role.Button) { HeldAllows.undo(v.key) }
                    .padding(horizontal = Tokens.Space.s3),
                contentAlignment = Alignment.Center,
            ) { ChiefText("Undo", ChiefType.uiStrong.at(14.5f), c.bg, maxLines = 1) }
        }
    }
}

/**
 * Live countdown for a hold — re-reads the clock on each whole-second boundary until
 * [effectiveAtMs] is reached.
 */
@Composable
fun secondsLeft(effectiveAtMs: Long, maxSeconds: Int = 8): Int {
    // The remembered clock starts at the time of first composition and survives recompositions.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(effectiveAtMs) {
        // The loop stops once the clock reaches effectiveAtMs, so there are no more updates after
        // the hold takes effect.
        while (now.longValue < effectiveAtMs) {
            // The delay lands on the next whole second. At 250ms past a second it waits 750ms, and
            // exactly on a second it waits 1000ms. A negative remainder from a negative clock is
            // clamped to 0, giving 1000ms.
            val msToNextSecond = 1000L - (now.longValue % 1000L).coerceIn(0, 999)
            delay(msToNextSecond)
            now.longValue = System.currentTimeMillis()
        }
    }
    // The count is derived from the target and the last clock reading, with maxSeconds passed
    // through.
    return HeldAllowWords.seconds(effectiveAtMs, now.longValue, maxSeconds)
}

/**
 * Shows the first [HeldAllows] notice as a dialog that stays visible until the operator
 * dismisses it.
 */
@Composable
fun HeldAllowNotices() {
    // Only the first notice is shown, and it is dismissed by passing that exact string to
    // HeldAllows.dismissNotice.
    val msg = HeldAllows.notices.firstOrNull() ?: return
    val c = Chief.colors
    // The dismiss-request callback is empty, leaving the Dismiss button as the only action that
    // calls dismissNotice.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            TextButton(onClick = { HeldAllows.dismissNotice(msg) }) {
                Text("Dismiss", color = c.accentText)
            }
        },
        text = { ChiefText(msg, ChiefType.small, c.text) },
        containerColor = c.surface,
    )
}
