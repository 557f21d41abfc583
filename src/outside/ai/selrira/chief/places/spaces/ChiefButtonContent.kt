/*
 * Holds a label and, when invoked inside a row, draws it through ButtonText.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

class ChiefButtonContent(
   private val button:String
) {
    /**
     * The invoke operator lets callers write content(scope), as if calling a composable lambda.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
        ButtonText(button)
    }
}
