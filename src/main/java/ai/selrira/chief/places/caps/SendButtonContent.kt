/*
 * Supplies the "Send" label as the content of a button's row.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.SendButtonContent() {
    ButtonText("Send")
}
