package ai.selrira.chief.places.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.dp

/**
 * Watches touches in the initial pass without consuming them, and ends the selection when a
 * touch lands outside the selected message's bounds, widened by 24dp.
 */
class TapOutsideSelectionEnder(
    private val selection: ChatSelection,
    private val origin: FloatArray,
) {
    suspend fun AwaitPointerEventScope.onScope() {
        // With requireUnconsumed false, a touch a child already consumed still ends the selection.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            val bounds = selection.bounds
            // Adding origin puts the touch in root coordinates, for example origin (0, 100) and
            // touch (10, 20) give (10, 120).
            val pointAtRoot = Offset(origin[0] + down.position.x, origin[1] + down.position.y)
            // With no bounds known, any touch ends an active selection.
            if (selection.id != null &&
                (bounds == null || !bounds.inflate(24.dp.toPx()).contains(pointAtRoot))
            ) {
                // The touch isn't consumed, so it still reaches the row.
                selection.end()
            }
    }
}
