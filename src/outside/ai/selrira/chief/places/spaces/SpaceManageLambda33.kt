/*
 * Row-scoped composable content that shows the fixed label "Deny" through ButtonText.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val SpaceManageLambda33: @Composable RowScope.() -> Unit = {
    ButtonText("Deny")
}
