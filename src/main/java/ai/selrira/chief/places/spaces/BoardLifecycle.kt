package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.BoardItemDetail
import ai.selrira.chief.client.places.SpaceBoardPage
import ai.selrira.chief.contract.failed
import ai.selrira.chief.contract.keepGoing
import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Hold the space's board while the place is started, and update it by watching the
 * board's revision.
 *
 * A revision that moved means re-read (or load the board when none arrived yet). A
 * failed watch is shown and waited out before the next one.
 */
suspend fun LifecycleOwner.BoardLifecycle(
    chat: ChatModel,
    space: String,
    board: MutableState<SpaceBoardPage?>,
    opened: MutableState<BoardItemDetail?>,
    openFailure: MutableState<String?>,
) {
    // Leaving STARTED cancels the loop; coming back starts it again with a fresh read.
    repeatOnLifecycle(Lifecycle.State.STARTED) {
        keepGoing {
            read(chat, space, board, opened, openFailure)
            while (true) {
                val epoch = board.value?.revision
                // With no revision, wait 10 seconds between loads so a failing load is not retried
                // at once.
                if (epoch == null) {
                    delay(10_000L)
                    // Without a revision there is nothing to watch, so load the board again.
                    read(chat, space, board, opened, openFailure)
                    continue
                }
                try {
                    // The watch is given the last seen revision; with epoch 7, a reply of 8
                    // re-reads and a reply of 7 watches again.
                    val observed = chat.spaces.board { it.watch(space, epoch) }
                    // The revision moved, so the board is read again.
                    if (observed.toLong() != epoch) read(chat, space, board, opened, openFailure)
                } catch (e: ChiefError) {
                    openFailure.value = e.message
                    // Wait before the next watch so a failing watch does not spin.
                    delay(10_000L)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    failed(e)
                }
            }
        }
    }
}

/**
 * Load the space's board into [board]; a failed load is shown through [openFailure].
 */
private suspend fun read(
    chat: ChatModel,
    space: String,
    board: MutableState<SpaceBoardPage?>,
    opened: MutableState<BoardItemDetail?>,
    openFailure: MutableState<String?>,
) {
    // A failed load keeps the previous board, so its revision is still the one watched.
    chat.spaces.board(space).onSuccess { fresh ->
        board.value = fresh
    }.onFailure { error ->
        openFailure.value = error.message
    }
}
