/*
 * Builds one chat message's clipboard, menu and sheet callbacks, each closing over the passed
 * state holders so that calling it changes the shared sheet, menu or selection state. Each
 * callback is remembered, so its identity stays the same across recompositions until one of its
 * keys changes.
 */
package ai.selrira.chief.places.chat

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun rememberMessageClipboardActions(
    context: Context,
    actions: ChatMessageActions,
    sheets: ChatMessageSheets,
    quoteMenuVisible: MutableState<Boolean>,
    menuVisible: MutableState<Boolean>,
    selection: ChatSelection,
): MessageClipboardActions {
    // Keyed on context and actions, so a different message or context rebuilds the lambda instead
    // of copying stale text.
    val copyText = remember(context, actions) {
        { ChatClipboard.copy(context, actions.text) }
    }
    val copyLink = remember(context, actions) {
        { ChatClipboard.copy(context, actions.link) }
    }
    val selectOrReply = remember(actions, sheets, selection, quoteMenuVisible) {
        {
            // Quotable messages open the action sheet, others start a selection
            if (actions.replyWithQuote != null) {
                // The quote menu flag is raised together with the actions sheet, and closeActions
                // clears both again.
                quoteMenuVisible.value = true
                sheets.actions = true
            } else {
                selection.select(actions.id)
            }
        }
    }
    // An empty string, not null, marks the reactions sheet as open, and dismissReactions resets it
    // to null.
    val openReactions = remember(sheets) {
        { sheets.reactions = "" }
    }
    val showDetails = remember(sheets) {
        { sheets.details = true }
    }
    val closeActions = remember(sheets, quoteMenuVisible) {
        {
            sheets.actions = false
            quoteMenuVisible.value = false
        }
    }
    val openMenu = remember(menuVisible) {
        { menuVisible.value = true }
    }
    val closeMenu = remember(menuVisible) {
        { menuVisible.value = false }
    }
    val dismissReactions = remember(sheets) {
        { sheets.reactions = null }
    }
    val hideDetails = remember(sheets) {
        { sheets.details = false }
    }
    return MessageClipboardActions(
        onCopyText = copyText,
        onCopyLink = copyLink,
        onSelectOrReply = selectOrReply,
        onOpenReactions = openReactions,
        onShowDetails = showDetails,
        onCloseActions = closeActions,
        onOpenMenu = openMenu,
        onCloseMenu = closeMenu,
        onDismissReactions = dismissReactions,
        onHideDetails = hideDetails,
    )
}
