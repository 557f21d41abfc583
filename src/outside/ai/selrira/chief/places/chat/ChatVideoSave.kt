/*
 * Downloads a thread attachment and writes its bytes to a chosen destination uri. Progress and the
 * user-facing failure text are reported through the two Compose states.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

suspend fun saveChatVideo(
    thread: ChatThread,
    element: JsonElement,
    saving: MutableState<Boolean>,
    problem: MutableState<String?>,
    context: Context,
    uri: Uri,
) {
    saving.value = true
    // Cleared first so that a message from an earlier attempt does not survive a successful retry.
    problem.value = null
    try {
        val bytes = thread.downloadFile(element)
        withContext(Dispatchers.IO) {
            // A null stream becomes an IOException, so it gets the same retry message as a failed
            // write.
            context.contentResolver.openOutputStream(uri, "w")?.use { it.write(bytes) }
                ?: throw IOException("Destination unavailable")
        }
    } catch (error: ChiefError) {
        problem.value = error.message
    } catch (error: IOException) {
        problem.value = "The original could not be saved. Retry the same file."
    } catch (error: SecurityException) {
        problem.value = "Destination access ended. Choose it again."
    } finally {
        // Runs on every exit, including exceptions not caught here, so saving never stays true.
        saving.value = false
    }
}
