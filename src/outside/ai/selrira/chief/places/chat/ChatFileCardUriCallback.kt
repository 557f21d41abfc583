package ai.selrira.chief.places.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/**
 * Adapts a picked destination URI, which may be null, into a call to onUriPicked together with the
 * captured scope, thread, file element, states and context.
 */
class ChatFileCardUriCallback(
    private val scope: CoroutineScope,
    private val thread: ChatThread,
    private val element: JsonElement,
    private val saving: MutableState<Boolean>,
    private val problem: MutableState<String?>,
    private val context: Context,
) : (Uri?) -> Unit {
    override fun invoke(p1: Uri?) = onUriPicked(scope, thread, element, saving, problem, context, p1)
}
