/*
 * Row-scoped composable content that shows the fixed label "Not now" through ButtonText.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val SpaceManageLambda29: @Composable RowScope.() -> Unit = {
    ButtonText("Not now")
}
