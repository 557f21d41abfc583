/*
 * Shows the button label for using the API key up to a cap.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.UseKeyUntilButtonText(cap: Int) {
    // A cap outside 1..10000 fails the words' precondition.
    ButtonText(WhoDoesTheWorkWords.useKeyUntil(cap))
}
