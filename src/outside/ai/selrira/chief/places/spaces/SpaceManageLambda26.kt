/*
 * Row-scoped composable content that shows the fixed label "Ask Chief to draft one" through
 * ButtonText.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val SpaceManageLambda26: @Composable RowScope.() -> Unit = {
    ButtonText("Ask Chief to draft one")
}
