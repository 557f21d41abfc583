/*
 * A () -> Unit callable holding the scope, player and local-file states, saving, problem and
 * pending flags, context, thread and element. On each call it forwards all of them to
 * onVideoSaveRequested, so a save action can be passed wherever a no-argument callback is
 * expected.
 */
package ai.selrira.chief.places.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

class ChatVideoSaveHandler(
    private val scope: CoroutineScope,
    private val player: MutableState<ChatVideoPlayer?>,
    private val local: MutableState<File?>,
    private val saving: MutableState<Boolean>,
    private val problem: MutableState<String?>,
    private val context: Context,
    private val thread: ChatThread,
    private val element: JsonElement,
    private val pending: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = onVideoSaveRequested(
        scope,
        player,
        local,
        saving,
        problem,
        context,
        thread,
        element,
        pending,
    )
}
