package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.CardOption
import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * The turn check comes first, so a turn card shows "Add them" even when writerKind is set.
 */
@Composable
internal fun RowScope.AllowButtonContent(card: Card, allow: CardOption) {
    // Turn cards get a fixed label; otherwise the option's own label is used only for "yes" or writer cards
    ButtonText(if (card.kind == "turn") "Add them" else if (allow.id != "yes" && card.writerKind == null) "Allow" else allow.label)
}
