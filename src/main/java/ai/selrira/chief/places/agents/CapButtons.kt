/*
 * Draws one cap row's controls: an on/off toggle, an open-or-reconnect button and a trash button.
 * The toggle passes change a status message and a callback that rewrites the choice of every cap
 * in cards, so cards must list all of the page's caps. Trash only records the card in removing for
 * whoever reads that state.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentCapCard
import ai.selrira.chief.client.places.ManagedCapChoice
import ai.selrira.chief.client.places.ManagedSetupChange
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.Glyph
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun CapButtons(
    change: (String, (ManagedSetupChange) -> Unit) -> Unit,
    card: AgentCapCard,
    cards: List<AgentCapCard>,
    busy: Boolean,
    openCap: (String) -> Unit,
    removing: MutableState<AgentCapCard?>,
) {
    ChiefButton(
        onClick = remember(change, card, cards) {
            {
                // The message describes the state after the flip, so tapping a disabled cap
                // reports that it is on.
                change(
                    if (card.isDisabled) "${card.label} is on." else "${card.label} is off. It keeps what it already did.",
                ) { setup ->
                    // The tapped cap flips; every other cap keeps its current state.
                    setup.caps = cards.map { c -> ManagedCapChoice(c.capId, if (c.capId == card.capId) c.isDisabled else !c.isDisabled) }
                }
            }
        },
        kind = ButtonKind.SECONDARY,
        true,
        enabled = !busy,
    ) { TurnCapLabel(card) }
    // Only a state string of exactly "waiting" makes the action button primary and swaps its
    // label.
    val waiting = card.state == "waiting"
    ChiefButton(
        onClick = remember(openCap, card) { { openCap(card.capId) } },
        kind = if (waiting) ButtonKind.PRIMARY else ButtonKind.QUIET,
        true,
    ) { CapActionLabel(waiting) }
    ChiefButton(
        onClick = remember(card) { { removing.value = card } },
        kind = ButtonKind.QUIET,
        true,
        enabled = !busy,
    ) { Glyph(ChiefIcon.TRASH) }
}
