/*
 * Holds one composable row content, created once with the object, that renders the label "No"
 * through ButtonText.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ChatCardsLambda15 {
    val noText: @Composable RowScope.() -> Unit = { ButtonText("No") }
}
