/*
 * Renders one primary button whose click calls the stored make callback directly, with no wrapping
 * lambda.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// The primary button shown in the empty panel's row.
internal class CapsListButtonContent(private val make: () -> Unit) {
    /**
     * As a RowScope extension, this can only be called from inside a Row's content.
     */
    @Composable
    fun RowScope.invoke() {
        ChiefButton(
            onClick = make,
            kind = ButtonKind.PRIMARY,
            full = true,
        ) {
            Text("Add")
        }
    }
}
