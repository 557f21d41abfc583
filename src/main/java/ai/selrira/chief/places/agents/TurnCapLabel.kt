/*
 * Labels the on/off toggle with the action a tap will take, based on whether the card is disabled.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentCapCard
import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.TurnCapLabel(card: AgentCapCard) {
    ButtonText(if (card.isDisabled) "Turn on" else "Turn off")
}
