/*
 * Shows a card link's label as the connect button's text, within a Row's content scope.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.CardLink
import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ConnectButtonContent(connect: CardLink) {
    ButtonText(connect.label)
}
