package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentAccessReview
import ai.selrira.chief.client.places.AgentCapCard
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.CandidateCap
import ai.selrira.chief.client.places.CapOperationWords
import ai.selrira.chief.client.places.ManagedCapChoice
import ai.selrira.chief.client.places.ManagedSetupChange
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The change action of the caps pane: saves a setup change in the background.
 * [words] is the line shown once it is saved, [fill] writes the change itself.
 */
internal fun spacesCapsChange(
    scope: CoroutineScope, pageModel: AgentPageModel, api: ChiefApi,
    summary: AgentSummary, model: AgentsModel, onNote: (String) -> Unit,
    words: String, fill: (ManagedSetupChange) -> Unit,
) {
    scope.launch {
        spacesCapsChangeSetup(pageModel, api, summary, model, words, fill, onNote)
    }
}

/** The words of the choice a computer in the review has for [harness], if any. */
internal fun computerChoiceWords(review: AgentAccessReview?, id: String, harness: String): String? =
    review?.computers?.firstOrNull { it.id == id }?.choices?.get(harness)?.words

/** Closes the remove confirmation without changing anything. */
internal fun cancelRemove(removing: MutableState<AgentCapCard?>) {
    removing.value = null
}

/** Removes [card] by saving the setup with every other cap, each keeping its enablement. */
internal fun removeCap(
    change: (String, (ManagedSetupChange) -> Unit) -> Unit,
    card: AgentCapCard,
    caps: List<AgentCapCard>,
) {
    // The list saved here replaces the whole cap list of the setup. Every card sharing the removed
    // capId is dropped, and the rest keep their on or off state.
    change("Removed ${card.label}.") { setup ->
        setup.caps = caps
            .filter { it.capId != card.capId }
            .map { ManagedCapChoice(it.capId, !it.isDisabled) }
    }
}

/** Gives the selected candidates, unless nothing is selected or a give is already running. */
internal fun giveAccess(
    candidates: List<CandidateCap>, busy: Boolean, scope: CoroutineScope,
    selected: MutableState<Set<String>>, pageModel: AgentPageModel, api: ChiefApi,
    summary: AgentSummary, model: AgentsModel, onNote: (String) -> Unit,
    onGiven: () -> Unit, caps: List<AgentCapCard>,
) {
    // Selected ids with no matching candidate are ignored. Candidate order is kept, not selection
    // order.
    val chosen = candidates.filter { it.capId in selected.value }
    // An empty choice or a running give does nothing, so a second tap can't start a duplicate
    // give.
    if (chosen.isNotEmpty() && !busy) {
        scope.launch {
            giveAccessSetup(chosen, pageModel, api, summary, model, onNote, onGiven, caps)
        }
    }
}

/** Position of the rung named [value], or -1 when there is none. */
internal fun rungIndex(value: String): Int =
    AgentCardWords.RUNGS.indexOfFirst { it.first == value }

/** Asks for the candidates to be read again. */
internal fun retryGive(retries: MutableState<Int>) {
    // Each call gives a new value, so repeated retries are each seen as a change.
    retries.value = retries.value + 1
}

/** Adds or drops [cap] from the selection. */
internal fun toggleCandidate(cap: CandidateCap, selected: MutableState<Set<String>>, on: Boolean) {
    // Adding an id already selected, or dropping one that isn't, leaves the set as it was.
    selected.value = if (on) selected.value + cap.capId else selected.value - cap.capId
}

internal fun runAction(action: () -> Unit) {
    action()
}

internal fun capChoiceCardDescription(): String = "a cap, by its title"

/** One line per operation, then whether the cap can change things or only reads. */
@Composable
fun CapOperationsList(operations: List<CapOperationWords>) {
    val colors = Chief.colors
    if (operations.isEmpty()) {
        ChiefText(
            "What it may do couldn't be read. Open the cap to see it.",
            ChiefType.small,
            colors.textMuted,
        )
        // Stopping here matters: with no operations, any { it.writes } is false and the pane would
        // wrongly say "It only reads."
        return
    }
    for (words in operations) {
        // The plain name stands in when no description of what it does is given.
        ChiefText("\u00b7 ${words.does ?: words.name}", ChiefType.small, colors.text)
    }
    // A single writing operation is enough to show the warning line.
    val writes = operations.any { it.writes }
    ChiefText(
        if (writes) "It can change things, within what this cap allows." else "It only reads.",
        ChiefType.small,
        if (writes) colors.warning else colors.textMuted,
    )
}

internal fun quietRowDescription(): String = "a row says where it goes"
