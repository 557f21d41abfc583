/*
 * Holds one shared RowScope composable lambda that draws the "Restore" button label through
 * ButtonText.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSpaceChatKt {
    internal var lambda_1: @Composable RowScope.() -> Unit = {
        ButtonText("Restore")
        Unit
    }
}
