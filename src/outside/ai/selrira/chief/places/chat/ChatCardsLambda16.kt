/*
 * Holds one composable row content, created once with the object, that renders the label "Bring
 * back" through ButtonText.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ChatCardsLambda16 {
    val bringBackText: @Composable RowScope.() -> Unit = { ButtonText("Bring back") }
}
