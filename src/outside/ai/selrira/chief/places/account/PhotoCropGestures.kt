/*
 * Turns pinch and drag gestures on the square crop viewport into new values for the zoom and
 * offset states held by the caller. Each event rescales around the finger centroid, adds the pan,
 * then stores the offset only after bitmap.clamp adjusts it.
 */
package ai.selrira.chief.places.account

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

class PhotoCropGestures(
    private val most: Float,
    private val viewport: MutableFloatState,
    private val bitmap: Bitmap,
    private val zoom: MutableFloatState,
    private val offset: MutableState<Offset>,
) {
    suspend operator fun invoke(scope: PointerInputScope) = scope.detectTransformGestures { centroid, pan, zoomChange, _ ->
        if (viewport.floatValue <= 0f) return@detectTransformGestures
        val current = bitmap.fillOf(viewport.floatValue)
        val previous = current * zoom.floatValue
        // Zoom never drops below 1 or rises above most, however far the pinch goes.
        val target = (zoom.floatValue * zoomChange).coerceIn(1f, most)
        val next = current * target
        val center = Offset(viewport.floatValue / 2f, viewport.floatValue / 2f)
        // Scale around the gesture centroid, then apply the pan.
        val focus = centroid - center
        // Example: focus 100, offset 0 and a scale ratio of 2 give 100 - 100*2 = -100 before the
        // pan, which keeps the point under the centroid in place.
        val moved = focus - (focus - offset.value) * (next / previous) + pan
        zoom.floatValue = target
        offset.value = bitmap.clamp(
            viewport,
            moved,
            next,
        )
    }
}
