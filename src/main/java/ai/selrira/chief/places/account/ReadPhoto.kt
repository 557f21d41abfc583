package ai.selrira.chief.places.account

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Reads the chosen photo off the main thread, then clears away the temporary [file], and hands
 * the bitmap to [photo] for cropping, or refuses it when it can't be read as a photo.
 */
suspend fun readPhoto(
    photo: YourPhoto,
    ticket: Long,
    context: Context,
    uri: Uri,
    file: File?,
) {
    // The temporary file is deleted whether or not the read gave a bitmap, and before the bitmap
    // is handed on or refused.
    val bitmap = try {
        withContext(Dispatchers.IO) { PhotoImage.read(context.contentResolver, uri) }
    } finally {
        withContext(NonCancellable + Dispatchers.IO) { file?.delete() }
    }
    if (bitmap != null) photo.crop(bitmap, ticket) else photo.refused("That file isn't a photo Chief can read.", ticket)
}
