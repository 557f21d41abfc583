package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.fillSetupDraft
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

// Builds a new agent from the typed words and opens its setup review, or shows an error.
// A build already asked for the same words just opens its review again.
suspend fun buildNewAgent(
    model: AgentsModel,
    drafting: MutableState<Boolean>,
    notice: MutableState<String?>,
    api: ChiefApi,
    source: String?,
) {
    val words = model.newAgentWords
    // A build already running or blank words do nothing.
    if (drafting.value || words.isBlank()) return
    val built = model.newAgentBuilt
    if (built != null && built.words == words && built.asked) {
        model.push(AgentsRoute.SetupReview(built.review.id))
        return
    }
    drafting.value = true
    notice.value = null
    try {
        // Taken before the work starts so the catch blocks can check whether this coroutine is
        // still active.
        val context = currentCoroutineContext()
        try {
            val draft = newAgentPageDraftFor(model, api, notice, source, words)
            if (draft != null) {
                when (val read = placeAttempt { api.agentsPlace.fillSetupDraft(draft) }) {
                    is PlaceRead.Got -> {
                        // Marked as asked so the same words reopen this review instead of building
                        // again.
                        model.builtNewAgent(NewAgentBuilt(words, read.got, true))
                        model.push(AgentsRoute.SetupReview(read.got.id))
                    }
                    is PlaceRead.Failed -> notice.value = read.error.message
                }
            }
        } catch (e: Throwable) {
            try {
                if (Boundary.fails(e)) {
                    // Only a still active page gets the notice; boundary errors while showing it are dropped.
                    try {
                        if (context.isActive) {
                            notice.value = ChiefError.wentWrong().message
                        }
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                // Rethrowing a cancellation here lands in the catch below, which also rethrows it.
                throw e
            } catch (cancel: CancellationException) {
                // Only an active coroutine gets a notice; a cancelled caller gets none.
                if (context.isActive) {
                    try {
                        notice.value = ChiefError.wentWrong().message
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw cancel
            }
        }
    } finally {
        // Cleared on every exit, cancellation included, so a failed or abandoned build never
        // blocks the next one.
        drafting.value = false
    }
}
