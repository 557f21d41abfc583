/*
 * A callable object drawing one capability card as a chip and, when held, a Remove button. Both
 * report to change with the cap id, true to add and false to remove. The shared cards list decides
 * whether the cap is held on any card. The shared removing set keeps a clicked Remove disabled.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentCapCard
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefButton
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The content of one managed capability row: a flow row holding the card's chip and, for a held card,
 *  a remove button that disables while its removal runs. */
private class SpacesCapsPaneCapRow(
    private val change: (String, Boolean) -> Unit,
    private val card: AgentCapCard,
    private val cards: List<AgentCapCard>,
    private val busy: Boolean,
    private val openCap: (String) -> Unit,
    private val removing: MutableState<Set<String>>,
) : @Composable (ColumnScope) -> Unit {
    @Composable override fun invoke(manageRow: ColumnScope) {
        AgentsFlowRow {
            // This is true if any card with this cap is held. Example: two cards share cap X and
            // one is held; only the held card's chip stays enabled.
            val held = cards.any { it.cap == card.cap && it.held }
            AgentsCapChip(
                card.label, card.held, !busy && card.canChange && (card.held || !held),
                {
                    openCap(card.cap)
                    change(card.cap, true)
                },
                card.icon, card.spec,
            )
            if (card.held) ChiefButton(
                {
                    // The cap is marked before change runs, so Remove disables on the next
                    // recomposition.
                    removing.value += card.cap
                    change(card.cap, false)
                },
                kind = ButtonKind.QUIET, compact = true, enabled = !busy && card.canChange && card.cap !in removing.value,
            ) { ButtonText("Remove") }
        }
    }
}
