package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryGroup
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import kotlinx.coroutines.launch

/** Marks a group header as a heading; the folded news is spoken only while the group is folded. */
internal fun groupHeaderSemantics(
    group: DirectoryGroup,
    news: SectionNews,
    folded: Boolean,
    unread: Boolean?,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.heading()
    // When the group is open, word is null and waiting is 0, so the header reads only the name and
    // unread state; the same figures are shown on screen by FoldedNews.
    semantics.contentDescription = ChatWaitingWords.heading(
        group.name,
        note = if (folded) news.word else null,
        count = if (folded) news.waiting else 0,
        expandable = unread,
    )
}

internal fun groupHeaderExpand(expanded: MutableState<Boolean>) = groupHeaderSetState(expanded, true)

internal fun groupHeaderCollapse(expanded: MutableState<Boolean>) = groupHeaderSetState(expanded, false)

internal fun groupActionsSemantics(group: ai.selrira.chief.client.places.DirectoryGroup, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Actions for ${group.name}"
}

@Composable
internal fun FoldedNews(news: SectionNews) {
    val C = Chief.colors
    if (news.word != null) {
        ChiefText(news.word, ChiefType.mono.at(11.5f), C.text, maxLines = 1)
    }
    if (news.waiting > 0) {
        // The middle dot separates the count from a word shown before it. For example, word "Done"
        // and 3 waiting show "Done" then "· 3 waiting"; with no word it is just "3 waiting".
        ChiefText(
            (if (news.word != null) "\u00b7 " else "") + "${news.waiting} waiting",
            ChiefType.mono.at(11.5f),
            C.textSecondary,
            maxLines = 1,
        )
    }
}

internal fun undoNoteLiveRegion(semantics: SemanticsPropertyReceiver) {
    // Polite announces undo notes without interrupting speech already in progress.
    semantics.liveRegion = LiveRegionMode.Polite
}

internal fun undoNoteClear(model: ChatModel) {
    model.undoNotice = null
}

internal fun undoNoteDismiss(model: ChatModel, notice: ChatModel.UndoNotice) {
    // The notice is cleared first so the note goes away at once. The action gets the notice passed
    // in, so it still has it after the field is nulled.
    model.undoNotice = null
    model.scope.launch { undoNoteAction(notice) }
}

internal fun directoryReadStatusSemantics(semantics: SemanticsPropertyReceiver) {
}

internal fun retryDirectoryRead(model: ChatModel) {
    model.scope.launch { directoryReadRetry(model) }
}

internal fun retryDirectorySemantics(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Retry refreshing conversations"
}

@Composable
internal fun SidebarSheets(chat: ChatModel) {
    val closeAll: () -> Unit = { chat.sidebarSheet = null }
    // A rename sheet opened from Arrange returns to Arrange when dismissed; otherwise dismissing
    // ends the arrangement.
    val onCloseNameSheet = { openedFromArrange: Boolean ->
        if (openedFromArrange) chat.sidebarSheet = ChatModel.SidebarSheet.Arrange else chat.closeArrangement()
    }
    when (val sheet = chat.sidebarSheet) {
        is ChatModel.SidebarSheet.NewGroup -> GroupNameSheet(
            title = "New group",
            actTitle = "Create",
            startingName = "",
            close = closeAll,
            onName = { name -> chat.scope.launch { createGroupFromSheet(chat, name, sheet) } },
        )

        is ChatModel.SidebarSheet.RenameGroup -> GroupNameSheet(
            title = "Rename group",
            actTitle = "Rename",
            startingName = sheet.group.name,
            close = { onCloseNameSheet(sheet.fromArrange) },
            onName = { name -> chat.scope.launch { renameGroupFromSheet(chat, sheet, name) } },
        )

        ChatModel.SidebarSheet.Arrange -> ArrangeSidebarSheet(chat, close = { chat.closeArrangement() })
        is ChatModel.SidebarSheet.Notifications -> ConversationNotificationsSheet(chat, sheet.conversationId, closeAll)

        null -> Unit
    }
}

internal fun groupHeaderSetState(expanded: MutableState<Boolean>, open: Boolean) {
    expanded.value = open
}

/** The new-group sheet's Create: the group is made, holding the row it was opened for. */
internal suspend fun createGroupFromSheet(chat: ChatModel, name: String, sheet: ChatModel.SidebarSheet) =
    chat.createGroup(name, (sheet as ChatModel.SidebarSheet.NewGroup).placing)

/** The rename sheet's Rename. */
internal suspend fun renameGroupFromSheet(chat: ChatModel, sheet: ChatModel.SidebarSheet, name: String) =
    chat.renameGroup((sheet as ChatModel.SidebarSheet.RenameGroup).group.groupId, name)
