/*
 * Row-scoped composable content that shows the fixed label "Bring it back" through ButtonText.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val SpaceManageLambda24: @Composable RowScope.() -> Unit = {
    ButtonText("Bring it back")
}
