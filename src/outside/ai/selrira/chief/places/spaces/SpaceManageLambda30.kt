/*
 * Row-scoped composable content that shows the fixed label "Make a link" through ButtonText.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val SpaceManageLambda30: @Composable RowScope.() -> Unit = {
    ButtonText("Make a link")
}
