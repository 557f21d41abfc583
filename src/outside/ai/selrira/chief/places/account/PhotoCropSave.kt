/*
 * Builds the image bytes for the chosen crop through PhotoImage.export on the Default dispatcher,
 * then passes them to save.
 */
package ai.selrira.chief.places.account

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PhotoCropSave(
    private val save: (ByteArray) -> Unit,
    private val bitmap: Bitmap,
    private val side: Float,
    private val scale: Float,
    private val shown: Offset,
) {
    suspend operator fun invoke() {
        val jpeg = withContext(Dispatchers.Default) {
            PhotoImage.export(bitmap, side, scale, shown.x, shown.y)
        }
        // save runs after withContext returns, on the caller's own context.
        save(jpeg)
    }
}
