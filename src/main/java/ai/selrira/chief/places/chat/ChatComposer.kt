package ai.selrira.chief.places.chat

import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.PopupProperties

/**
 * Lists button with its dropdown. Any of [expanded], [onOpen], [onDismiss] and [onClose] left null
 * falls back to a locally remembered open state.
 */
@Composable
fun ComposerListsMenu(
    expanded: Boolean? = null,
    onOpen: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    apply: (Boolean) -> Unit,
) {
    val colors = Chief.colors
    var localExpanded by remember { mutableStateOf(false) }
    // A non-null expanded always wins, so local state only drives visibility when the caller
    // passes none. Each fallback is independent: with expanded given but onOpen null, opening
    // flips only the ignored local state.
    val shown = expanded ?: localExpanded
    // remember keeps the same lambda instance across recompositions.
    val open = onOpen ?: remember { { localExpanded = true } }
    val dismiss = onDismiss ?: remember { { localExpanded = false } }
    val close = onClose ?: remember { { localExpanded = false } }

    Box {
        ComposerTool(ChiefIcon.LIST, "Lists", onClick = open)
        DropdownMenu(
            expanded = shown,
            onDismissRequest = dismiss,
            properties = PopupProperties(
                focusable = ComposerMenuPolicy.menuNeedsWindowFocus(ComposerMenu.LISTS, false),
            ),
        ) {
            // Both items close the menu before calling apply: false means add to the list, true
            // means replace it.
            DropdownMenuItem(
                text = { Text("Add to list", color = colors.text) },
                onClick = {
                    close()
                    apply(false)
                },
            )
            DropdownMenuItem(
                text = { Text("Replace list", color = colors.text) },
                onClick = {
                    close()
                    apply(true)
                },
            )
        }
    }
}
