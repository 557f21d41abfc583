/*
 * Labels a deny button: cards with a writer kind use the option's own label, and all other cards
 * read "Deny".
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.CardOption
import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.DenyButtonContent(card: Card, deny: CardOption) {
    ButtonText(if (card.writerKind != null) deny.label else "Deny")
}
