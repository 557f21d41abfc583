/*
 * Draws a bottom snackbar for the action held in an UndoHolds. It shows the action's text, an
 * optional second action button and an Undo button. UndoSnackbar ties the held action to the
 * screen's lifecycle: when the screen stops, the action is flushed. When the snackbar leaves
 * composition, the action is dropped or flushed according to Boundary.lettingGo. Failures that
 * Boundary contains end the work; any other failure is rethrown.
 */
package ai.selrira.chief.theme

import ai.selrira.chief.contract.Boundary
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/** The button inside the snackbar — Undo, or an [UndoSecond]. */
@Composable
fun SnackbarButton(label: String, onClick: () -> Unit) = Box(
    Modifier
        .heightIn(min = Tokens.Size.target)
        .clickable(role = Role.Button, onClick = onClick)
        .padding(horizontal = Tokens.Space.S3),
    contentAlignment = Alignment.Center,
) {
    // The label uses the theme's background colour because the snackbar surface is painted in the
    // text colour, which inverts the contrast.
    ChiefText(label, type = ChiefType.uiStrong.at(14.5f), color = Chief.colors.bg, maxLines = 1)
}

/**
 * The snackbar that shows the held Undo.
 *
 * - **Left past it**, including the app going to background: a `LifecycleEventObserver`
 *   flushes the held action on `ON_STOP`.
 * - **The snackbar leaves composition**: the held action is dropped when
 *   [ai.selrira.chief.contract.Boundary.lettingGo] is set, and flushed otherwise.
 *
 * A failure the [Boundary] contains ends the work instead of propagating.
 */
@Composable
fun UndoSnackbar(holds: UndoHolds, modifier: Modifier = Modifier) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on holds and lifecycle, so a change to either disposes the old effect (dropping or
    // flushing the old holds) before a new observer is added.
    DisposableEffect(holds, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                try {
                    holds.flush()
                } catch (e: Throwable) {
                    // Only failures Boundary contains are swallowed, after calling workEnded;
                    // anything else propagates unchanged.
                    if (!Boundary.contains(e)) throw e
                    Boundary.workEnded()
                }
            }
        }
        lifecycle.addObserver(observer)
        // The observer is removed before the final drop or flush, so it receives no further events
        // once the effect is gone.
        onDispose {
            lifecycle.removeObserver(observer)
            try {
                if (Boundary.lettingGo) holds.drop() else holds.flush()
            } catch (e: Throwable) {
                if (!Boundary.contains(e)) throw e
                Boundary.workEnded()
            }
        }
    }

    // This return comes after the effect is registered, so with nothing held no bar is drawn but
    // flush and drop still run.
    val held = holds.held ?: return
    val colors = Chief.colors
    val shape = RoundedCornerShape(Tokens.Radius.md)
    Box(
        modifier.fillMaxWidth().padding(horizontal = Tokens.Space.S4, vertical = Tokens.Space.S3),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Row(
            Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .shadow(8.dp, shape)
                .background(colors.text, shape)
                .padding(start = Tokens.Space.S4, end = Tokens.Space.S1)
                .heightIn(min = 48.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S1),
        ) {
            // weight(1f) gives the text the space left over after the buttons take their natural
            // width.
            ChiefText(held.shown, type = ChiefType.small, color = colors.bg, modifier = Modifier.weight(1f), maxLines = 2)
            val second = held.second
            // The second button disappears once held.secondChosen is true.
            if (second != null && !held.secondChosen) {
                SnackbarButton(second.title) { holds.chooseSecond() }
            }
            SnackbarButton("Undo") { holds.undo() }
        }
    }
}
