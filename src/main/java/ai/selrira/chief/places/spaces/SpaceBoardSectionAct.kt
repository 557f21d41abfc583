/*
 * Runs one board action through the chat model's spaces board, shows its returned text as the
 * notice and then refreshes through read. Errors go to failure, and acting is cleared whatever
 * happens.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceBoardApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.contract.failed
import ai.selrira.chief.places.chat.ChatModel

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal suspend fun act(
    chat: ChatModel,
    action: suspend SpaceBoardApi.() -> String?,
    notice: MutableState<String?>,
    failure: MutableState<String?>,
    acting: MutableState<Boolean>,
    read: suspend () -> Unit,
) {
    var settled = false
    try {
        val outcome = chat.spaces.board(action)
        notice.value = outcome
        // Set before read runs, so a failing refresh after a successful action keeps its own
        // handling instead of the generic message in finally.
        settled = true
        failure.value = null
        read()
    } catch (e: ChiefError) {
        failure.value = e.message
        settled = true
    } catch (e: CancellationException) {
        // Cancellation leaves settled false, so finally still writes the generic failure before
        // the exception propagates.
        throw e
    } catch (e: Throwable) {
        failed(e)
    } finally {
        acting.value = false
        // The action never went through: show a generic failure.
        if (!settled) failure.value = ChiefError.wentWrong().message
    }
}
