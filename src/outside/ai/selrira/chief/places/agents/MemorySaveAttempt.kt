/*
 * Runs one save of the memory pane and turns its outcome into page state. The write goes through
 * placeAttempt, which returns a PlaceRead for expected outcomes, while thrown errors are reported
 * in the shared failure state and then rethrown. A successful write refreshes the page and then
 * calls done; a failed one shows its message in the same failure state that the reload also
 * receives.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AgentMemoryHead
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.isActive

/**
 * One save attempt: the saving flag is cleared however the write ends. A failure the boundary
 * flags, or a cancellation while still active, is reported as went-wrong. On a conflict the
 * newer version is loaded into the pane.
 */
private suspend fun memorySaveAttempt(
    page: AgentPageModel,
    api: ChiefApi,
    agent: AgentSummary,
    model: AgentsModel,
    done: () -> Unit,
    failure: MutableState<String?>,
    head: AgentMemoryHead,
    version: Int,
    text: MutableState<String>,
    saving: MutableState<Boolean>,
    reading: MutableState<Boolean>,
) {
    // Captured once, so that every catch branch checks whether this same job is still active
    // before it writes a message.
    val context = coroutineContext
    val read =
        try {
            placeAttempt { memorySave(api, agent, head, version, text) }
        } catch (e: Throwable) {
            try {
                if (Boundary.fails(e)) {
                    try {
                        if (context.isActive) failure.value = ChiefError.wentWrong().message
                    } catch (inner: Throwable) {
                        // A throwable from setting the message is swallowed only when the boundary
                        // contains it, so the original error can still be rethrown.
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                // Rethrown inside the inner try so a CancellationException reaches the catch
                // below; any other throwable leaves the function unchanged.
                throw e
            } catch (cancel: CancellationException) {
                if (context.isActive) {
                    try {
                        failure.value = ChiefError.wentWrong().message
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw cancel
            }
        } finally {
            saving.value = false
        }
    when (read) {
        is PlaceRead.Got -> {
            // The write landed: refresh the page, then close.
            page.cameBack(api, agent, model)
            done()
        }
        is PlaceRead.Failed -> {
            val error = read.error
            failure.value =
                if (error.code ==
                    ai.selrira.chief.client.ChiefError.Code.CONFLICT
                ) {
                    "It wrote a newer version meanwhile. Here it is; correct that one."
                } else {
                    error.message
                }
            // Only a conflict triggers the reload; any other failure leaves the user's edited text
            // in the pane.
            if (error.code ==
                ai.selrira.chief.client.ChiefError.Code.CONFLICT
            ) {
                memoryFileLoad(failure, api, agent, head, reading, text)
            }
        }
    }
}
