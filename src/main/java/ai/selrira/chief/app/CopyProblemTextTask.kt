/*
 * Copies the latest stored problem text to the clipboard. If none is returned, it uses text built
 * from the current problem details.
 */
package ai.selrira.chief.app

import ai.selrira.chief.diagnostics.ProblemDetails
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun copyProblemTextTask(clipboard: ClipboardManager) {
    // The fetch runs on the IO dispatcher, and the clipboard write runs back on the caller's
    // context.
    val text: String? = withContext(Dispatchers.IO) {
        latestProblemTextFetch()
    }
    clipboard.setText(AnnotatedString(text ?: ProblemDetails.current().text(null)))
}
