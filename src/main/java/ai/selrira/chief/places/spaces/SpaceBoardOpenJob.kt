package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.BoardItemDetail
import ai.selrira.chief.contract.failed
import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Open the item the user tapped.
 *
 * A board failure is shown on the item; a cancellation is rethrown and must not read
 * back as a failure.
 */
internal suspend fun CoroutineScope.SpaceBoardOpenJob(
    opening: String?,
    chat: ChatModel,
    space: String,
    opened: MutableState<BoardItemDetail?>,
    failure: MutableState<String?>,
    finishing: MutableState<Boolean>,
    giving: MutableState<Boolean>,
    itemFailure: MutableState<String?>,
) {
    // Clear the last item's message first, so a null opening or a new open never shows a stale
    // one.
    itemFailure.value = null
    if (opening == null) return
    try {
        val detail = chat.spaces.board { it.show(space, opening) }
        opened.value = detail
        // A fresh open starts with finishing and giving closed.
        finishing.value = false
        giving.value = false
    } catch (e: ChiefError) {
        // The message is shown both for the place and on the item.
        failure.value = e.message
        itemFailure.value = e.message
    } catch (e: CancellationException) {
        // This catch has to stay before the Throwable one, or a cancellation would be reported
        // through failed.
        throw e
    } catch (e: Throwable) {
        failed(e)
    } finally {
        // A read that ended without either detail or message is a bug, not a state to draw.
        if (isActive && opened.value == null && itemFailure.value == null) {
            itemFailure.value = ChiefError.wentWrong().message
        }
    }
}
