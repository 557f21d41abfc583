/*
 * Renders the stored action string as button text; Label is a RowScope extension, so it can only
 * be called within a row.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

class SaveFieldButtonLabel(private val action: String) {
    @Composable
    fun RowScope.Label() {
        ButtonText(action)
    }
}
