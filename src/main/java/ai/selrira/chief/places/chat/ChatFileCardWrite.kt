/*
 * Writes the whole byte array to a content URI, turning a null stream into an IOException.
 */
package ai.selrira.chief.places.chat

import android.content.Context
import android.net.Uri
import java.io.IOException

fun writeOriginal(context: Context, uri: Uri, bytes: ByteArray) {
    val stream = context.contentResolver.openOutputStream(uri, "w") ?: throw IOException("Destination unavailable")
    stream.use { it.write(bytes) }
}
