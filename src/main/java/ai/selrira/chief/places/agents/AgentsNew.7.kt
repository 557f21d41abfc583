package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.owners
import ai.selrira.chief.client.places.startSetupDraft
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading

private fun newAgentPageLambda8Lambda7(): String = "the space it was opened from, by its id"

/** Picks the owner to create the agent for: the current one if it is personal or admin,
 *  else the first personal one, else "personal". Reports a failed read and gives null. */
private suspend fun newAgentPageOrg(api: ChiefApi, state: MutableState<String?>): String? {
    val who = placeAttempt { api.agentsPlace.owners() }
    return when (who) {
        is PlaceRead.Got -> {
            val candidates = who.got.owners.filter { it.personal || it.admin }
            // The current owner wins only if it passed the personal-or-admin filter; with no
            // candidates at all, the literal "personal" is sent.
            candidates.firstOrNull { it.id == who.got.current }?.id
                ?: candidates.firstOrNull { it.personal }?.id
                ?: "personal"
        }
        is PlaceRead.Failed -> { state.value = who.error.message; null }
    }
}

/** Reuses the built draft when its words match; otherwise starts a setup draft for the chosen owner. */
internal suspend fun newAgentPageDraftFor(
    model: AgentsModel,
    api: ChiefApi,
    state: MutableState<String?>,
    space: String?,
    words: String,
): AgentSetupReview? {
    // Only an exact match of the words reuses the stored review; any edit, even to whitespace,
    // starts a fresh draft through the owner lookup below.
    model.newAgentBuilt?.takeIf { it.words == words }?.let { return it.review }
    // A failed owner read has already been reported to the state, so no draft is started.
    val org = newAgentPageOrg(api, state) ?: return null
    return when (val read = placeAttempt { api.agentsPlace.startSetupDraft(words, org, space) }) {
        is PlaceRead.Got -> { model.builtNewAgent(NewAgentBuilt(words, read.got, false)); read.got }
        is PlaceRead.Failed -> { state.value = read.error.message; null }
    }
}

internal fun newAgentPageLambda31Lambda30(model: AgentsModel) { model.movedOn(null) }

private fun newAgentPageLambda33Lambda32(line: MutableState<Boolean>) { line.value = false }

private fun starterChipLambda36Lambda35(): String = "a starter is named"

private fun choiceLineLambda40Lambda39(): String = "a row is named"

private fun reviewRowLambda45Lambda44(): String = "a labelled row with its value"

private fun reviewHeadingLambda51Lambda50(): String = "the agent's name, or New agent"

/** Marks the review's title as a heading for accessibility. */
private fun SemanticsPropertyReceiver.reviewHeadingLambda55Lambda54Lambda53Lambda52() { heading() }
