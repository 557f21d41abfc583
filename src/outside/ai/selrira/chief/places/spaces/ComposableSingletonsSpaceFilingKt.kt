/*
 * Holds one shared RowScope composable lambda that draws the "Open Projects" label with
 * ButtonText, for use as button content.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSpaceFilingKt {
    internal var lambda_1: @Composable RowScope.() -> Unit = {
        ButtonText("Open Projects")
        Unit
    }
}
