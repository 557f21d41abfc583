/*
 * Row-scoped composable content that shows the fixed label "Share more here" through ButtonText.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val SpaceManageLambda25: @Composable RowScope.() -> Unit = {
    ButtonText("Share more here")
}
