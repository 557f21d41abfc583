/*
 * A callable object drawing the computer access row's button. A click starts the review on the
 * page model before asking the caller to open the ComputerAccess pane.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentComputerAccess
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefButton
import androidx.compose.runtime.Composable

/** The computer access row's button: starts the access review and opens its pane. */
private class WhereRunsComputerButton(
    private val page: AgentPageModel,
    private val open: (AgentPane) -> Unit,
    private val access: AgentComputerAccess?,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        ChiefButton(
            {
                page.beginComputerAccessReview()
                open(AgentPane.ComputerAccess)
            },
            kind = ButtonKind.SECONDARY, compact = true,
        ) {
            // Only non-null, full access shows Change; null or partial access shows Widen….
            ButtonText(if (access != null && access.full) "Change" else "Widen…")
        }
    }
}
