/*
 * Draws a row's Rename button, shown only when the row allows it, and a Pause or Resume button for
 * pausable rows. Each button is disabled while its matching action key for this row is in the
 * model's busy set.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentRowView
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.util.Locale

// The per-row action buttons: rename connections, and pause or resume a pausable row.
internal class AgentRowActions(
    private val row: AgentRowView,
    private val model: AgentsModel,
    private val pausable: Boolean,
    private val act: (suspend () -> Unit) -> Unit,
    private val api: ChiefApi,
    private val renamingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        if (row.actions.rename) {
            renameConnections()
        }
        if (pausable) {
            // Each click sends the opposite of row.paused, so a paused row resumes. The lambda is
            // keyed on row, so a refreshed row gives a fresh flag.
            ChiefButton(
                remember(act, model, api, row) { { act { model.setConnectionPaused(api, row, !row.paused) } } },
                ButtonKind.QUIET,
                true,
                enabled = !model.busy.contains("pause:" + row.ref.lowercase(Locale.ROOT)),
            ) { ButtonText(if (row.paused) "Resume" else "Pause") }
        }
    }

    /**
     * Rename only sets renamingState to true and calls nothing on the model; it is disabled while
     * the "rename:" key for this row is busy.
     */
    @Composable private fun renameConnections() {
        ChiefButton(
            remember { { renamingState.value = true } },
            ButtonKind.QUIET,
            true,
            enabled = !model.busy.contains("rename:" + row.ref.lowercase(Locale.ROOT)),
        ) { ButtonText("Rename") }
    }
}
