package ai.selrira.chief.places.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Tracks the horizontal drag of a sidebar row. The touch slop ([lock]) keeps a vertical
 * fling from taking over the list's scroll; a recognised drag steers the [offset] directly
 * while a finger is down.
 */
internal suspend fun AwaitPointerEventScope.trackSwipeDrag(
    lock: Float,
    chat: ChatModel,
    identity: String,
    offset: Animatable<Float, AnimationVector1D>,
    trailing: List<SwipeAction>,
    open: Float,
    leading: SwipeAction?,
    width: Float,
    scope: CoroutineScope,
    leadingState: State<SwipeAction?>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    var dx = 0f
    var dy = 0f
    var dragging = false
    while (true) {
        val event = awaitPointerEvent()
        // If this pointer drops out of the event, tracking ends as if lifted.
        val change = event.changes.find { it.id == down.id } ?: break
        if (!change.pressed) break
        val delta = change.positionChange()
        if (!dragging) {
            dx += delta.x
            dy += delta.y
            // Vertical wins once dy passes the slop and dx stays under 1.4×dy; returning leaves
            // the change unconsumed, so the list scrolls.
            if (abs(dy) > lock && abs(dx) < abs(dy) * 1.4f) return // a vertical fling - scroll
            // Horizontal needs dx past the slop and at least 1.4×dy. With lock 8, dx 20 and dy 10
            // start a drag, since 20 ≥ 14. Anything under the slop keeps waiting.
            if (abs(dx) >= lock && abs(dx) >= abs(dy) * 1.4f) {
                dragging = true
                chat.swipeOpen = identity
            } else continue
        }
        change.consume()
        val target = (offset.value + delta.x)
            .coerceIn(if (trailing.isEmpty()) 0f else -open, if (leading == null) 0f else width * 1.4f)
        scope.launch { offset.snapTo(target) }
    }
    if (!dragging) return
    val firing = leadingState.value
    when {
        /* A full swipe right runs the leading action. */
        firing != null && offset.value >= width ->
            leadingState.value?.let { swipeRowDone(chat, identity, scope, offset, it.act) }
        /* Pulled far enough left, the actions stay open; a short pull snaps home. */
        trailing.isNotEmpty() && offset.value < -open / 2 -> scope.launch { offset.animateTo(-open) }
        else -> {
            // Only clear the mark if this row still holds it; another row may have claimed it.
            if (chat.swipeOpen == identity) chat.swipeOpen = null
            scope.launch { offset.animateTo(0f) }
        }
    }
}
