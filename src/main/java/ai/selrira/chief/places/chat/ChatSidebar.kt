package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectorySectionKey
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.shell.LocalShellAccount
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefButton
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp

val SWIPE_LOCK = 18.dp
val SWIPE_ACTION = 80.dp

/** Sort menu for a directory section; with [settings] it also offers agent grouping and the app settings entry. */
@Composable
fun SectionSortMenu(chat: ChatModel, section: DirectorySectionKey, settings: Boolean = false) {
    // Keyed on section, so the menu starts closed again whenever a different section is shown.
    var open by remember(section) { mutableStateOf(false) }
    val shellAccount = LocalShellAccount.current
    // Matches the settings entry with or without a trailing ellipsis. It is null when there is no
    // shell account or no such item, and then the entry is left out.
    val settingsItem = shellAccount?.items?.firstOrNull { it.title == "Settings" || it.title == "Settings…" }
    Box {
        ChiefButton(
            onClick = { open = true },
            kind = ButtonKind.QUIET,
            enabled = true,
            modifier = Modifier.semantics {
                // Tests tell the two modes apart by these separate tags.
                testTag = if (settings) "places.chat.section-settings-menu" else "places.chat.section-sort-menu"
            },
        ) {
            ButtonText(if (settings) "⚙" else "Sort")
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The callback closes the menu once a sort choice is made.
            SortChoices(chat, section) { open = false }
            if (settings) {
                DropdownMenuItem(
                    text = { Text("Group agents apart") },
                    onClick = { open = false; chat.agentsApart = !chat.agentsApart },
                    trailingIcon = { if (chat.agentsApart) Text("✓") },
                )
                // Shown only in settings mode, and only when the shell supplies a settings item.
                settingsItem?.let { item ->
                    DropdownMenuItem(
                        text = { Text(item.title) },
                        onClick = { open = false; item.perform() },
                    )
                }
            }
        }
    }
}
