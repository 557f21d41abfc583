/*
 * Applies a change to one item's state through mutateBoardItem, then refreshes through read. The
 * priorBoard and priorOpened snapshots go back into board and opened when the change fails, and
 * acting is cleared at the end.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceBoardApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.BoardItemDetail
import ai.selrira.chief.client.places.SpaceBoardPage
import ai.selrira.chief.contract.failed
import ai.selrira.chief.places.chat.ChatModel

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal suspend fun actOptimistic(
    chat: ChatModel,
    space: String,
    itemId: String,
    nextState: String,
    action: suspend SpaceBoardApi.() -> String?,
    priorBoard: SpaceBoardPage?,
    priorOpened: BoardItemDetail?,
    notice: MutableState<String?>,
    failure: MutableState<String?>,
    board: MutableState<SpaceBoardPage?>,
    opened: MutableState<BoardItemDetail?>,
    acting: MutableState<Boolean>,
    read: suspend () -> Unit,
) {
    var settled = false
    try {
        // For example, if this throws ChiefError, settled is still false, so both snapshots return
        // and failure shows the message; settled then becomes true, so finally skips its rollback.
        val outcome = chat.spaces.mutateBoardItem(space, itemId, nextState, action)
        notice.value = outcome
        // After this, a ChiefError from read keeps the changed board, while cancellation or any
        // other throwable still restores the snapshots.
        settled = true
        failure.value = null
        read()
    } catch (e: ChiefError) {
        // A failed change puts back the snapshots passed in before the call.
        if (!settled) {
            board.value = priorBoard
            opened.value = priorOpened
        }
        failure.value = e.message
        settled = true
    } catch (e: CancellationException) {
        // Restores before rethrowing; finally then also writes the generic failure if the change
        // had not settled.
        board.value = priorBoard
        opened.value = priorOpened
        throw e
    } catch (e: Throwable) {
        board.value = priorBoard
        opened.value = priorOpened
        failed(e)
    } finally {
        acting.value = false
        // The change never went through: roll back the optimistic state.
        if (!settled) {
            board.value = priorBoard
            opened.value = priorOpened
            failure.value = ChiefError.wentWrong().message
        }
    }
}
