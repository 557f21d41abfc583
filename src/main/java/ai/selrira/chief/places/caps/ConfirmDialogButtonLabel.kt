/*
 * Renders a dialog button's label in a row by passing the action text to ButtonText.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ConfirmDialogButtonLabel(
    action: String,
) { ButtonText(action) }
