package ai.selrira.chief.places.caps

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.CapPage
import ai.selrira.chief.client.places.CapSuggestion
import ai.selrira.chief.client.places.CapsApi
import ai.selrira.chief.contract.pre
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CapsModel(@JvmField val scope: CoroutineScope) {
    @JvmField
    var api: CapsApi? = null

    @JvmField
    var detailJob: Job? = null

    // Dismisses a suggestion and, once the server agrees, drops it from the list.
    suspend fun dismiss(suggestion: CapSuggestion) {
        val apiSeen = api ?: return
        // While another change or a read is running, the dismissal is ignored.
        if (acting || working) return
        val ended = sent { apiSeen.dismiss(suggestion) }
        when (ended) {
            is CapsOutcome.Refused -> actionFailure = ended.error
            is CapsOutcome.Value -> (suggestions.value as List<CapSuggestion>?)?.let { list ->
                suggestions = CapsPart.Ready(list.filter { it.id != suggestion.id })
            }
        }
        checkInvariant()
    }

    // Asks the check of a live made cap the given questions, or the suggested
    // ones when none are given, and re-reads the cap once the answer is in.
    suspend fun askCheck(item: CapItem, offered: String, header: String) {
        pre(item.kind == CapItem.Kind.MADE && item.capId != null && item.state.isLive()) {
            "Only a live cap has a check to ask"
        }
        val id = item.capId ?: return
        val apiSeen = api ?: return
        if (acting || working) return
        val value = page.value as CapPage? ?: return
        val check = value.check ?: return
        val questions = check.questions ?: return
        // One question per line. Blank lines are dropped, and the number of
        // questions and the length of each are capped.
        val asked = offered.lines().map { it.trim() }.filter { it.isNotEmpty() }
            .ifEmpty { questions.suggested }.take(questions.max).map { it.take(4000) }
        // Cleared first so an earlier problem does not linger after a valid ask.
        checkProblem = null
        // Empty when nothing was written and there are no suggestions, or when max is zero.
        if (asked.isEmpty()) {
            checkProblem = "Write a question you would worry about someone asking."
            return
        }
        val result = sent { apiSeen.askCheck(id, asked, header) }
        // The answer only lands if the same cap is still chosen.
        if (chosen?.capId != id) return
        when (result) {
            is CapsOutcome.Refused -> checkProblem = result.error.message
            is CapsOutcome.Value -> {
                checked = result.value
                reread(apiSeen, id)
            }
        }
        checkInvariant()
    }

    // Revoke, Unpublish or the discard of a held one. A refusal is shown
    // instead of claiming a change that did not land.
    suspend fun perform(confirmation: Confirmation, api: CapsApi) {
        // A second change while one is saving is refused visibly, unlike dismiss, which returns
        // without a word.
        if (acting || working) {
            actionFailure = ChiefError(ChiefError.Code.CONFLICT, "Another cap change is being saved. Try again.")
            return
        }
        var settled = false
        acting = true
        val result: CapsOutcome<String> = try {
            checkInvariant()
            val attempted: CapsOutcome<String> = when (confirmation) {
                is Confirmation.Revoke ->
                    attempt { api.revoke(confirmation.item.capId.orEmpty()) }
                is Confirmation.Unpublish ->
                    attempt { api.unpublish(confirmation.address.capId) }
                is Confirmation.RemoveHeld ->
                    attempt { api.removeHeld(confirmation.item.heldId.orEmpty()) }
            }
            settled = true
            attempted
        } finally {
            // Reset in finally so a thrown or cancelled call can never leave later changes blocked
            // for good.
            acting = false
            // A throw or cancellation inside the attempt leaves settled false, so a generic
            // failure is shown instead of the action silently vanishing.
            if (!settled) actionFailure = ChiefError.wentWrong()
        }
        when (result) {
            is CapsOutcome.Refused -> {
                actionFailure = result.error
                checkInvariant()
            }
            is CapsOutcome.Value -> {
                // The action landed; the list is loaded again.
                outcome = result.value
                // Reloads with the api passed in, not the api field.
                load(api)
                checkInvariant()
            }
        }
    }

    // Reads the details of the chosen cap. Any read still running for an
    // earlier choice is cancelled first, so its answer cannot land late.
    fun readChosen() {
        detailJob?.cancel()
        // Every part is reset before the early returns, so a choice without an id or api never
        // shows an earlier cap's details.
        handOver = CapsPart.Idle
        uses = CapsPart.Idle
        page = CapsPart.Idle
        suggestions = CapsPart.Idle
        shareLink = CapsPart.Idle
        val item = chosen ?: return
        val id = item.capId ?: return
        val apiSeen = api ?: return
        // Only a made cap has details to read.
        if (item.kind != CapItem.Kind.MADE) {
            closeReview()
            return
        }
        improveChat(id)
        val stillLive = item.state.isLive()
        val isLink = item.byLink
        // The hand-over is only read for a cap shared by link.
        uses = CapsPart.Loading
        page = CapsPart.Loading
        suggestions = CapsPart.Loading
        shareLink = CapsPart.Loading
        if (isLink) handOver = CapsPart.Loading
        // Kept so the next readChosen or clearChosen can cancel this read.
        detailJob = scope.launch { readDetail(id, stillLive, isLink, apiSeen) }
    }

    // Drops the chosen cap and everything read or asked for it.
    fun clearChosen() {
        detailJob?.cancel()
        detailJob = null
        chosenId = null
        handOver = CapsPart.Idle
        uses = CapsPart.Idle
        page = CapsPart.Idle
        suggestions = CapsPart.Idle
        shareLink = CapsPart.Idle
        // What was tried and asked on the last card does not carry over to
        // the next one.
        tried = null
        checked = null
        checkProblem = null
        closeReview()
    }

    // The detail read for this cap ended. Whatever was still loading moves to
    // failed, so the card settles with something to retry instead of a
    // spinner nothing owns anymore.
    fun detailEnded(id: String) {
        // A read ending for an earlier choice must not fail the current card's parts.
        if (chosen?.capId != id) return
        val giveUp = CapsPart.Failed(ChiefError.wentWrong())
        if (handOver is CapsPart.Loading) handOver = giveUp
        if (uses is CapsPart.Loading) uses = giveUp
        if (page is CapsPart.Loading) page = giveUp
        if (shareLink is CapsPart.Loading) shareLink = giveUp
        if (suggestions is CapsPart.Loading) suggestions = giveUp
    }
}
