/*
 * Downloads a chat file's original and writes it to a destination URI, reporting progress through
 * saving and any failure text through problem.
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

suspend fun saveOriginal(
    thread: ChatThread,
    file: JsonElement,
    saving: MutableState<Boolean>,
    problem: MutableState<String?>,
    context: Context,
    uri: Uri,
) {
    saving.value = true
    // Clearing the old problem first means a retry never shows the previous failure.
    problem.value = null
    try {
        val bytes = thread.downloadFile(file)
        // Only the write is moved to the IO dispatcher; the download runs in the caller's context.
        withContext(Dispatchers.IO) { writeOriginal(context, uri, bytes) }
    } catch (failure: ChiefError) {
        problem.value = failure.message
    } catch (failure: IOException) {
        problem.value = "The original could not be saved. Retry the same file."
    } catch (failure: SecurityException) {
        problem.value = "Destination access ended. Choose it again."
    } finally {
        // Runs after success, after a caught failure and after an uncaught one, so the saving flag
        // is reset each time.
        saving.value = false
    }
}
