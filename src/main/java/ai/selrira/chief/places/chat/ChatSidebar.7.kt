package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.background
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One item of a sidebar row's menu: a click dismisses the menu through [dismiss], then runs [onClick] in [scope]. */
@Composable
internal fun sidebarRowMenuItem(
    dismiss: () -> Unit,
    scope: CoroutineScope,
    c: Palette,
    words: String,
    destructive: Boolean = false,
    icon: (@Composable () -> Unit)? = null,
    action: suspend () -> Unit,
) {
    // The menu is dismissed before the action starts, and the action runs in scope, so it can
    // suspend past the menu's lifetime.
    DropdownMenuItem(
        text = { ChiefText(words, ChiefType.ui, if (destructive) c.danger else c.text) },
        trailingIcon = icon,
        onClick = { dismiss(); scope.launch { action() } },
    )
}

/** The conversation actions for a sidebar row: Pin/Unpin, Mute/Unmute, Notifications… and archive, each
 *  shown only when the row offers it. Each action dismisses this menu first (through [dismiss]), so it
 *  does not linger behind a sheet. */
@Composable
internal fun ConversationActionItems(chat: ChatModel, row: SidebarRow, dismiss: () -> Unit, leave: () -> Unit) {
    val c = Chief.colors
    val scope = chat.scope

    @Composable
    fun item(words: String, action: () -> Unit) {
        DropdownMenuItem(
            text = { ChiefText(words, ChiefType.ui, c.text) },
            onClick = { dismiss(); action() },
        )
    }

    row.rowKey?.let { r ->
        val label = if (row.pinned) "Unpin" else "Pin"
        // This toggles against the pinned state the row was drawn with.
        item(label) { scope.launch { chat.setSidebarPinned(r, !row.pinned) } }
    }
    if (row.muteKey != null) {
        item(if (row.muted) "Unmute" else "Mute") {
            scope.launch {
                // muteKey is read again inside the coroutine, and checkNotNull throws
                // IllegalStateException if it is null by then.
                chat.setSidebarMuted(checkNotNull(row.muteKey), !row.muted)
            }
        }
    }
    if (row.offersNotifications) {
        item("Notifications…") {
            // The !! throws if conversationId is null, so offersNotifications must only be true
            // for a row that has a conversation id.
            chat.sidebarSheet = ChatModel.SidebarSheet.Notifications(row.conversationId!!)
        }
    }
    if (row.offersArchive) {
        // leave() runs before archive, and both run synchronously on the click.
        item(row.archiveWords) { leave(); chat.archive(row) }
    }
}

/** The action menu behind a discussion row's kebab: **Rename** (handed to [rename]) and a second action
 *  that runs on the chat's scope. */
@Composable
internal fun DiscussionRowMenu(
    chat: ChatModel, space: String, discussion: String, title: String,
    menuOpen: Boolean, rename: () -> Unit, dismiss: () -> Unit,
) {
    // The "main" discussion and untitled discussions get no menu; the pre check rejects them.
    pre(discussion != "main" && title.isNotEmpty()) { "a discussion, named" }
    val c = Chief.colors
    DropdownMenu(
        expanded = menuOpen, onDismissRequest = dismiss,
        modifier = Modifier.background(c.surface),
    ) {
        DropdownMenuItem(
            text = { ChiefText("Rename…", ChiefType.ui, c.text) },
            onClick = { dismiss(); rename() },
        )
        // Deleting archives the discussion; its undo notice puts it back.
        DropdownMenuItem(
            text = { ChiefText("Delete discussion", ChiefType.ui, c.danger) },
            onClick = {
                dismiss()
                chat.scope.launch { archiveDiscussion(chat, space, discussion, title) }
            },
        )
    }
}
