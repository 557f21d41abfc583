/*
 * Keeps one composable row lambda that renders the button text "Move" followed by an ellipsis.
 */
package ai.selrira.chief.places.world

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// the label of the move button
internal object ComposableSingletons {
    val `lambda-1`: @Composable RowScope.() -> Unit = {
        ButtonText("Move\u2026")
    }
}
