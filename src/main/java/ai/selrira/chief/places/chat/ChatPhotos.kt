package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.pre
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.math.max

/**
 * Re-encodes picked photos that can't be sent as they are (HEIC/HEIF, or PNG, JPEG and WebP
 * over 5 MiB) into a JPEG of at most 5 MiB, flattened onto white.
 *
 * The longest side is tried at each of [sides] in turn until the JPEG (quality 85) fits.
 */
internal object ChatPhotos {

  /** Longest sides tried, largest first, until the re-encoded JPEG fits. */
  @JvmField
  val sides = listOf(4096, 3072, 2048, 1536)

  /** Types sent unchanged while they are at most 5 MiB. */
  @JvmField
  val keptWhenSmall = setOf("image/png", "image/jpeg", "image/webp")

  /** Returns a JPEG copy of the photo, or null when it needs no conversion or can't be converted. */
  fun portable(bytes: ByteArray, name: String, type: String): ChatPortableImage? {
    // Below API 28 nothing is converted, so the BitmapFactory path in decode is never reached from
    // here.
    if (name.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
    val isHeicFamily =
      type == "image/heic" || type == "image/heif" || name.endsWith(".heic", true) || name.endsWith(".heif", true)
    // 5_242_880 is 5 MiB. Only the HEIC family, or a kept type over that size, goes on to be
    // re-encoded.
    if (!isHeicFamily && !(type in keptWhenSmall && bytes.size > 5_242_880)) return null
    for (side in sides) {
      // A decode failure at any side ends the search with null.
      val bitmap = decode(bytes, side) ?: return null
      val flattened = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
      val canvas = Canvas(flattened)
      // JPEG has no alpha, so transparent areas take this white.
      canvas.drawColor(Color.WHITE)
      canvas.drawBitmap(bitmap, 0f, 0f, null)
      val stream = ByteArrayOutputStream()
      flattened.compress(Bitmap.CompressFormat.JPEG, 85, stream)
      // Freed before the size check so a failed try releases memory before the next, smaller side.
      bitmap.recycle()
      flattened.recycle()
      if (stream.size() <= 5_242_880) {
        // "IMG_1.heic" gives "IMG_1"; a name without a dot is kept whole; ".heic" becomes "photo".
        val base = name.substringBeforeLast('.', name).ifEmpty { "photo" }
        return ChatPortableImage(stream.toByteArray(), "$base.jpg", "image/jpeg")
      }
    }
    return null
  }

  /**
   * Decodes to a software bitmap in sRGB with its longest side scaled down to [maxSide];
   * before API 28 it is sampled down by powers of two instead.
   */
  fun decode(data: ByteArray, maxSide: Int): Bitmap? {
    pre(maxSide > 0) { "a size in pixels" }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return try {
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(data))) { decoder, header, _ ->
          val largestSide = max(header.size.width, header.size.height)
          if (largestSide > maxSide) {
            // 4032x3024 with maxSide 2048 gives scale 0.508 and a 2048x1536 bitmap.
            val scale = maxSide.toFloat() / largestSide
            decoder.setTargetSize(
              max(1, (header.size.width * scale).toInt()),
              max(1, (header.size.height * scale).toInt()),
            )
          }
          // A software Canvas can't draw hardware bitmaps.
          decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
          decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
        }
      } catch (e: IOException) {
        null
      }
    }
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(data, 0, data.size, options)
    if (options.outWidth <= 0 || options.outHeight <= 0) return null
    var sampleSize = 1
    // This stops while the side is still at or above maxSide. For example, 4000 with maxSide 1536
    // gives sampleSize 2 and a 2000-pixel side.
    while (max(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSide) sampleSize *= 2
    return BitmapFactory.decodeByteArray(data, 0, data.size, BitmapFactory.Options().apply { inSampleSize = sampleSize })
  }
}
