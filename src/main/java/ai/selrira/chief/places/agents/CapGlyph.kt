/*
 * Picks the 32 dp icon for a cap card: mail for an inbox cap, the cap icon otherwise.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentCapCard
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.Glyph
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
internal fun CapGlyph(card: AgentCapCard) {
    Glyph(if (card.isInbox) ChiefIcon.MAIL else ChiefIcon.CAP, size = 32.dp)
}
