/*
 * Passes the chosen Uri and the context's ContentResolver to readChosenFile, and forwards each
 * reported name and fraction to the composer's showPreparing.
 */
package ai.selrira.chief.places.chat

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SelectedFileUpload(
    private val context: Context,
    private val uri: Uri,
    private val composer: ChatThread.Composer,
) {
    /**
     * Returns readChosenFile's result unchanged, since run yields its block's last value.
     */
    suspend operator fun invoke() = run {
        val resolver = context.contentResolver
        // Progress updates are posted back to the main thread.
        readChosenFile(resolver, uri) { name, fraction ->
            withContext(Dispatchers.Main) {
                composer.showPreparing(name, fraction)
            }
        }
    }
}
