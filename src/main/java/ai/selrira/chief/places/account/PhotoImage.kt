package ai.selrira.chief.places.account

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.roundToInt

/** Reading a chosen photo into memory, and writing the part of it the crop showed as a JPEG. */
internal object PhotoImage {
    /** The longest side a photo is read at; larger ones are read at a power-of-two fraction. */
    private const val READ_SIDE = 2048

    /** The side of the square photo that is sent. */
    private const val SENT_SIDE = 512

    /** The photo behind [uri], or null when it can't be read as one. */
    fun read(resolver: ContentResolver, uri: Uri): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (resolver.openInputStream(uri) ?: return null).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= READ_SIDE) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }

    /**
     * The square the crop showed: a frame [side] pixels wide over the photo drawn at [scale] frame
     * pixels per photo pixel, centred and moved by ([x], [y]). Written as a JPEG.
     */
    fun export(bitmap: Bitmap, side: Float, scale: Float, x: Float, y: Float): ByteArray {
        val span = side / scale
        val left = bitmap.width / 2f - x / scale - span / 2f
        val top = bitmap.height / 2f - y / scale - span / 2f
        val source = Rect(
            left.roundToInt().coerceIn(0, bitmap.width - 1),
            top.roundToInt().coerceIn(0, bitmap.height - 1),
            (left + span).roundToInt().coerceIn(1, bitmap.width),
            (top + span).roundToInt().coerceIn(1, bitmap.height),
        )
        val out = Bitmap.createBitmap(SENT_SIDE, SENT_SIDE, Bitmap.Config.ARGB_8888)
        android.graphics.Canvas(out).drawBitmap(bitmap, source, Rect(0, 0, SENT_SIDE, SENT_SIDE), null)
        val bytes = ByteArrayOutputStream()
        out.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
        out.recycle()
        return bytes.toByteArray()
    }
}
