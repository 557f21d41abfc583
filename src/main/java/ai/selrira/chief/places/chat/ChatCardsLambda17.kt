/*
 * Keeps a single RowScope content lambda, built once and reused, that shows the "Send" label via
 * ButtonText.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ChatCardsLambda17 {
    val sendText: @Composable RowScope.() -> Unit = { ButtonText("Send") }
}
