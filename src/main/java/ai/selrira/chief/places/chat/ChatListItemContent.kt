/*
 * Draws the head of the chat list as a callable class: a column holding the find row, org chip,
 * scope note, search shortcut, directory status, notice and undo note, with sheets drawn after it.
 * The New button only sets the shared newOpen flag, so whoever owns that state opens the new-chat
 * flow. The search shortcut and its sheet share a local open flag that remember keeps across
 * recompositions. The same-domain sheet is shown whenever the model holds one.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.shell.LocalOrgChoice
import ai.selrira.chief.shell.OrgChip
import ai.selrira.chief.shell.OrgScopeNote
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

/**
 * Top item of the chat list: find field with the New button and sidebar menu,
 * the org chip, the search shortcut, notices, and the search and same-domain sheets.
 */
internal class ChatListItemContent(
    private val chat: ChatModel,
    private val newOpen: MutableState<Boolean>,
    private val colors: Palette,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // Whether the message search sheet is showing
        var open by remember { mutableStateOf(false) }
        Column(
            modifier = Modifier.padding(horizontal = Tokens.Space.s3),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1 lets the find field take all the width that the New button and the
                // sidebar menu leave.
                Box(modifier = Modifier.weight(1.0f)) {
                    FindField(chat)
                }
                NewButton({ newOpen.value = true })
                SidebarMenu(chat)
            }
            // Nothing in this block is drawn when no org choice is provided. read() runs again
            // only when the provided choice object changes, not on each recomposition.
            LocalOrgChoice.current?.let { choice ->
                LaunchedEffect(choice) {
                    choice.read()
                }
                if (choice.shown) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                    ) {
                        OrgChip(choice)
                    }
                }
            }
            OrgScopeNote()
            // A query made only of spaces shows no shortcut. The label trims the query, but the
            // content description and the sheet get it untrimmed, so " ab " shows as “ab” on
            // screen.
            if (!chat.query.isBlank()) {
                val modifier = Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button, onClick = { open = true })
                    .semantics { contentDescription = "Search messages for " + chat.query }
                Row(
                    modifier = modifier,
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    ChiefIconView(
                        ChiefIcon.SEARCH,
                        colors.textMuted,
                        13.dp,
                    )
                    ChiefText(
                        "Search messages for “" + chat.query.trim().toString() + "”",
                        ChiefType.ui.at(13.0f),
                        colors.textSecondary,
                        maxLines = 1,
                    )
                }
            }
            DirectoryReadStatus(chat)
            // A notice gets a Retry action while the link can be retried. Otherwise its Done
            // action sets the notice to null, so this let block draws nothing for it.
            chat.notice?.let { notice ->
                if (chat.canRetryLink) {
                    ChatNote(notice, action = "Retry", onAction = chat::retryLink)
                } else {
                    ChatNote(notice, action = "Done", onAction = { chat.notice = null })
                }
            }
            UndoNote(chat)
        }
        // The sheets sit after the Column, so its padding and spacing do not apply to them.
        // Closing the search sheet sets open back to false.
        if (open) {
            ChatSearchSheet(chat, chat.query, { open = false })
        }
        chat.sameDomainSheet?.let { sheet ->
            SameDomainSheet(chat, sheet)
        }
    }
}
