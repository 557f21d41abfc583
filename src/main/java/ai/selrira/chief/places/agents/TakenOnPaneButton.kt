/*
 * A callable object that the caller invokes as a composable, drawing one button. A click marks the
 * item's change id in a shared undoing set and launches the undo on the given scope. It then
 * reports the result through the page model, reloads the agent and always clears the mark. The set
 * is keyed by change id, so one set can track several items at once.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.ManagedTakenOn
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.undoSetupDraft
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The Undo button of one taken-on item: undoes its setup draft, reports the outcome and reloads the page;
 *  it disables while that item's undo runs. */
internal class TakenOnPaneButton(
    private val item: ManagedTakenOn.Item,
    private val scope: CoroutineScope,
    private val api: ChiefApi,
    private val page: AgentPageModel,
    private val agent: AgentSummary,
    private val undoing: MutableState<Set<String>>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        ChiefButton(
            {
                // Marking before launching disables this button on the next recomposition, so a
                // second tap cannot start a duplicate undo.
                undoing.value += item.change
                scope.launch {
                    try {
                        // placeAttempt yields Got or Failed, and say receives true for Got and
                        // false for Failed.
                        when (val read = placeAttempt { api.agentsPlace.undoSetupDraft(item.change) }) {
                            is PlaceRead.Got -> page.say(read.got, true)
                            is PlaceRead.Failed -> page.say(read.error.message, false)
                        }
                        // The reload runs after either outcome, so the page refreshes even after a
                        // failed undo.
                        page.load(api, agent)
                    } finally {
                        // This runs even if load throws or the coroutine is cancelled; without it
                        // the button would stay disabled.
                        undoing.value -= item.change
                    }
                }
            },
            kind = ButtonKind.QUIET,
            compact = true,
            enabled = item.change !in undoing.value,
        ) { ButtonText("Undo") }
    }
}
