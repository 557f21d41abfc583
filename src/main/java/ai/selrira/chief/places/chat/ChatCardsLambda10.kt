/*
 * Holds one composable row content, created once with the object, that renders the label "Send"
 * through ButtonText.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ChatCardsLambda10 {
    val sendText: @Composable RowScope.() -> Unit = { ButtonText("Send") }
}
