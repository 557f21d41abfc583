/*
 * Holds one reassignable RowScope composable lambda that draws the "Make a share link" label with
 * ButtonText.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSpaceInviteKt {
    internal var lambda_1: @Composable RowScope.() -> Unit = {
        ButtonText("Make a share link")
    }
}
