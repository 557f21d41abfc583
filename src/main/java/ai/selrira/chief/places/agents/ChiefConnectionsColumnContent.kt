/*
 * Renders the connection ledger column: with both a grant and an assistant it shows the grant's
 * ceiling and a two-option control for whether the assistant asks before handing out a cap;
 * otherwise it shows a fixed note. Choosing an option launches a coroutine on the given scope that
 * sets the shared busy flag, calls setApproval through placeAttempt, writes an outcome into the
 * shared said state, reloads the model and finally clears busy. The caller owns busy and said, and
 * whatever said holds is drawn at the bottom of the column.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AgentGrant
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The connection ledger column's content: the ceiling of the assistant's grant and, when there is
 * an assistant with a grant, the person's approval segment; otherwise the note about records.
 * The latest outcome message, if any, follows either way.
 */
internal class ChiefConnectionsColumnContent(
    private val grant: AgentGrant?,
    private val assistant: AgentSummary?,
    private val colors: Palette,
    private val scope: CoroutineScope,
    private val api: ChiefApi,
    private val model: AgentsModel,
    private val busy: MutableState<Boolean>,
    private val said: MutableState<String?>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Both must be non-null; a grant with no assistant, or an assistant with no grant, falls
        // through to the note.
        if (grant != null && assistant != null) {
            ChiefText(
                ChiefChangeWords.ceiling(grant),
                ChiefType.small,
                colors.textSecondary,
            )
            ChiefText(
                "Before it hands out a cap",
                ChiefType.compact,
                colors.text,
                Modifier.padding(top = Tokens.Space.s1),
            )
            // The local copy keeps the smart-cast non-null assistant for the lambda's mine.id, and
            // as a remember key it rebuilds the handler when the assistant changes.
            val mine = assistant
            // Each label pairs with the asksFirst value it sets, so "Ask me each time" passes true
            // to choose; the control is disabled while busy is true.
            AgentsSegmented(
                options = listOf("Ask me each time" to true, "Let it, within its grant" to false),
                selection = grant.asksFirst,
                enabled = !busy.value,
                choose = remember(scope, api, mine, model) {
                    { asks: Boolean ->
                        scope.launch {
                            // Busy is set inside the launched coroutine, not before launch, and
                            // the finally below is what clears it.
                            busy.value = true
                            try {
                                val read = try {
                                    try {
                                        // A PlaceRead result becomes read; anything thrown instead
                                        // goes to the catch blocks.
                                        placeAttempt { api.agentsPlace.setApproval(mine.id, asks) }
                                    } catch (failure: Throwable) {
                                        // Unexpected failures show the generic message, then rethrow.
                                        if (Boundary.fails(failure)) {
                                            try {
                                                // The generic message is written only while the
                                                // coroutine is still active.
                                                if (currentCoroutineContext().isActive) {
                                                    said.value = ChiefError.wentWrong().message
                                                }
                                            } catch (inner: Throwable) {
                                                // An error from writing the message is swallowed
                                                // only when Boundary.contains accepts it, so the
                                                // original failure still rethrows below.
                                                if (!Boundary.contains(inner)) throw inner
                                            }
                                        }
                                        // Rethrowing skips the outcome message and model.load,
                                        // leaving only the finally to run.
                                        throw failure
                                    }
                                } catch (failure: CancellationException) {
                                    // A cancelled drive must surface, never read as done; `busy` clears in
                                    // the finally either way and cancellation rethrows.
                                    if (currentCoroutineContext().isActive) {
                                        try {
                                            said.value = ChiefError.wentWrong().message
                                        } catch (inner: Throwable) {
                                            if (!Boundary.contains(inner)) throw inner
                                        }
                                    }
                                    // Cancellation rethrows so the coroutine ends without
                                    // reloading the model.
                                    throw failure
                                }
                                // Got writes a message matching the chosen asks value; Failed
                                // shows the error's own message.
                                when (read) {
                                    is PlaceRead.Got ->
                                        said.value =
                                            if (asks) "It asks you each time before it hands out a cap."
                                            else "It may hand out caps within its grant."
                                    is PlaceRead.Failed ->
                                        said.value = read.error.message
                                }
                                // The reload runs after both Got and Failed, so the shown grant
                                // reflects the server's state either way.
                                model.load(api)
                            } finally {
                                // Runs on success, failure and cancellation alike, so the control
                                // is re-enabled on every path.
                                busy.value = false
                            }
                        }
                    }
                },
            )
        } else {
            ChiefText(
                "All your connections, among your own agents: recorded and undoable. It has no grant of its own at the edge, so it makes no caps for anyone else.",
                ChiefType.small,
                colors.textMuted,
            )
        }
        // The message stays visible across recompositions until the next choice overwrites it.
        said.value?.let { message ->
            ChiefText(message, ChiefType.small, colors.textSecondary)
        }
    }
}
