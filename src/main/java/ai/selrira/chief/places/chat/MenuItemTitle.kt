/*
 * Shows a shell menu item's title as button text, adding no styling of its own.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.shell.ShellMenuItem
import ai.selrira.chief.theme.ButtonText
import androidx.compose.runtime.Composable

@Composable
private fun MenuItemTitle(item: ShellMenuItem) {
    ButtonText(item.title)
}
