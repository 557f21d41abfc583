/*
 * Holds one shared, stateless composable that draws the button label "Add the webhook", built once
 * and reused.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsKeyConnectKt3 {
    internal val lambda_1: @Composable RowScope.() -> Unit = { ButtonText("Add the webhook") }
}
