/*
 * Renders a single Cancel text button that calls dismiss when tapped.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

@Composable
fun RemoveDialogButtons(dismiss: () -> Unit, colors: Palette) {
    TextButton(onClick = dismiss) { RemoveDialogCancelText(colors) }
}
