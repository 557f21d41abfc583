/*
 * Holds one composable row content, created once with the object, that renders the label "Complete
 * permission details" through ButtonText for a button.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ChatCardsLambda1 {
    val completePermissionDetailsText: @Composable RowScope.() -> Unit = { ButtonText("Complete permission details") }
}
