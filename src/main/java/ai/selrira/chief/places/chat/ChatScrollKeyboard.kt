/*
 * Hides the soft keyboard when the user flings a chat list quickly and mostly vertically while it
 * is scrolling. The modifier watches touch events on the Final pass and never consumes them, so
 * the list's own scrolling still gets every event. Each move of the first pointer is fed to a
 * VelocityTracker. Tracking ends early on a second pointer, a lift, or a keyboard that is already
 * hidden.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.guard.pointerInput

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.util.addPointerInputChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp

import kotlin.math.abs

// Minimum vertical fling speed that hides the keyboard.
private val DismissVelocity = 600.dp

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun Modifier.dismissKeyboardOnFastChatScroll(list: LazyListState): Modifier {
    // With no keyboard controller, the modifier is returned unchanged and nothing is installed.
    val keyboard = LocalSoftwareKeyboardController.current ?: return this
    // The pointer loop reads this state on every event, so it sees the current keyboard visibility
    // even though the value is not one of the keys below.
    val imeVisible = rememberUpdatedState(WindowInsets.isImeVisible)
    return pointerInput(list, keyboard) {
        // This converts the threshold to pixels per second to match the tracker's units; at
        // density 2.0, 600 dp becomes 1200 px.
        val minimum = DismissVelocity.toPx()
        val slop = viewConfiguration.touchSlop
        awaitEachGesture {
            // requireUnconsumed = false lets a down that the list already consumed still start
            // tracking.
            val first = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
            // Gestures from mouse or stylus, or any that start while the keyboard is closed, are
            // ignored.
            if (!imeVisible.value || first.type != PointerType.Touch) return@awaitEachGesture
            val tracker = VelocityTracker()
            tracker.addPointerInputChange(first)

            // Follow the single touch pointer on the Final pass and hide the keyboard once the list
            // is scrolling and the finger moves fast enough, mostly vertically.
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Final)
                // This also returns when no change or several changes arrive, so multi-touch ends
                // tracking.
                val change = event.changes.singleOrNull() ?: return@awaitEachGesture
                if (change.id != first.id || !change.pressed || !imeVisible.value) return@awaitEachGesture
                tracker.addPointerInputChange(change)
                val total = change.position - first.position
                val velocity = tracker.calculateVelocity()
                // Every condition must hold. For example, with a slop of 16 px and a minimum of
                // 1200, a move of dy 40, dx 10 at vy -1500 and vx 200 hides the keyboard. abs lets
                // a fling in either direction count.
                if (
                    list.isScrollInProgress &&
                    abs(total.y) >= slop &&
                    abs(total.y) > abs(total.x) &&
                    abs(velocity.y) >= minimum &&
                    abs(velocity.y) > abs(velocity.x)
                ) {
                    keyboard.hide()
                    // Returning here means hide is called at most once per gesture.
                    return@awaitEachGesture
                }
            }
        }
    }
}
