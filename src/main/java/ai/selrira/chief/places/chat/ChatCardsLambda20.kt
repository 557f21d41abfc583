/*
 * Provides one reusable RowScope content lambda, initialised with its object, that shows the
 * "Cancel" label via ButtonText.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ChatCardsLambda20 {
    val cancelText: @Composable RowScope.() -> Unit = { ButtonText("Cancel") }
}
