package ai.selrira.chief.places.chat

import android.graphics.Bitmap
import android.os.Bundle
import android.os.ParcelFileDescriptor

import kotlinx.coroutines.sync.Mutex

val pdfSlot = Mutex()

/**
 * Returns null when "source" is absent or holds another type.
 */
fun descriptor(bundle: Bundle): ParcelFileDescriptor? = bundle.getParcelable("source")

fun bitmap(bundle: Bundle): Bitmap? = bundle.getParcelable("page")
