/*
 * Row-scoped composable content that shows the fixed label "Let in" through ButtonText.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val SpaceManageLambda28: @Composable RowScope.() -> Unit = {
    ButtonText("Let in")
}
