/*
 * Renders the body of a setup review card in a column: an optional headline, who requested the
 * decision, its effect, and, when the decision has a reason, that reason. The reason shows either
 * inline or behind a toggle. The reason's open/closed flag is a MutableState passed in by the
 * caller, so it outlives recomposition and is shared with whoever owns it.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentSetupReview
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AgentsCardContent(
    private val shown: AgentSetupReview,
    private val decision: AgentSetupReview.Decision,
    private val palette: Palette,
    private val reasonOpenState: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // A null headline draws nothing at all.
        shown.headline?.let { ChiefText(it, ChiefType.heading, palette.text) }
        ChiefText("Requested by ${decision.requestedBy}", ChiefType.uiStrong, palette.text)

        ChiefText(decision.effect, ChiefType.ui, palette.text)
        decision.reason?.let { reason ->
            // An inline reason is shown directly under its heading; otherwise
            // a quiet button toggles the reason open and closed.
            if (decision.inlineReason) {
                ChiefText("Reason for request", ChiefType.uiStrong, palette.text)
            } else {
                ChiefButton(
                    onClick = { reasonOpenState.value = !reasonOpenState.value },
                    kind = ButtonKind.QUIET,
                ) { ButtonText("View reason") }
            }
            // Inline reasons ignore reasonOpenState. A non-inline reason appears only after the
            // button sets the state to true, and a second click hides it again.
            if (decision.inlineReason || reasonOpenState.value) {
                ChiefText(reason, ChiefType.ui, palette.text)
            }
        }
    }
}
