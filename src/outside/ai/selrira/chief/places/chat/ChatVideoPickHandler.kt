/*
 * A (Uri?) -> Unit callable that captures the scope, thread, element, saving and problem states,
 * and context. It passes each picked uri, null included, with them to onVideoPicked, so it can
 * stand where a plain picker callback is expected.
 */
package ai.selrira.chief.places.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

class ChatVideoPickHandler(
    private val scope: CoroutineScope,
    private val thread: ChatThread,
    private val element: JsonElement,
    private val saving: MutableState<Boolean>,
    private val problem: MutableState<String?>,
    private val context: Context,
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) = onVideoPicked(
        scope,
        thread,
        element,
        saving,
        problem,
        context,
        uri,
    )
}
