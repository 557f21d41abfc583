package ai.selrira.chief.places.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/** Puts words on the system clipboard. */
object ChatClipboard {
    fun copy(context: Context, text: String) {
        // Without a clipboard service nothing is copied.
        context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Message", text))
    }
}
