package ai.selrira.chief.places.chat

import kotlinx.coroutines.launch
import ai.selrira.chief.client.places.ThreadReference
import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.ThreadMessage
import ai.selrira.chief.client.places.ThreadWorking
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment

// The MessageCarries composable draws one message's extras: the group reply
// panel, work progress, voice context, routing, access and ask-owner rows,
// and staff actions.
@Composable
internal fun MessageCarries(
    model: ChatModel, thread: ChatThread, message: ThreadMessage, speaker: ChatSpeaker,
    working: ThreadWorking?,
    onRetry: (String) -> Unit, onRequestReply: (String) -> Unit,
    /** Opens a source the reply names; null leaves its chips without an action. */
    openSource: ((ThreadReference) -> Unit)? = null,
) {
    val scope = model.scope
    // The group's contributions: one tap opens them in a dialog.
    message.groupReply?.let { group ->
        var reviewing by remember(message.id) { mutableStateOf(false) }
        // The reviewing flag is remembered per message id, so a row reused for another message
        // starts with the dialog closed.
        TextButton(onClick = { reviewing = true }) {
            ChiefText(
                "Agent responses · ${group.coverage}", ChiefType.small,
                color = Chief.colors.textSecondary
            )
        }
        if (reviewing) {
            // Tapping outside the dialog and tapping Close both clear the same flag.
            AlertDialog(
                onDismissRequest = { reviewing = false },
                confirmButton = { TextButton(onClick = { reviewing = false }) { ChiefText("Close") } },
                dismissButton = group.primary?.let { id -> { TextButton(onClick = { reviewing = false; scope.launch { thread.reveal(id) } }) { ChiefText("Go to the reply") } } },
                title = { ChiefText("Agent responses") },
                text = {
                    // Lazy so a long group review composes only what is visible.
                    LazyColumn {
                        // Contributions are addressed by index, so the list must not change size
                        // while the dialog is composed.
                        items(group.contributions.size) { index ->
                            val contribution = group.contributions[index]
                            ChiefText("${contribution.name} · ${contribution.state}", ChiefType.small, color = Chief.colors.text)
                        }
                    }
                }
            )
        }
    }
    // Work progress is hidden once shown for this message, or while waiting
    // for a device without a known wait.
    val shownWork = working?.takeUnless {
        thread.workShown(message.id) || (it.phase == "waiting_for_device" && it.wait == null)
    }
    // The pill appears only when work survives the filter above, and cancelling it acts on the
    // whole thread.
    shownWork?.let {
        // A tap brings the request's message into view.
        ChatRequestPill(it, model.api?.progressClock) {
            it.messageId?.let { id -> scope.launch { thread.reveal(id) } }
        }
    }
    // Shared messages count as agent answers only when they name an agent.
    val answersAsAgent = message.role == ThreadMessage.Role.ASSISTANT ||
        (message.role == ThreadMessage.Role.SHARED && message.agent != null)
    // The original message is only offered when it is on the loaded page.
    val originalId = message.evidence.originalMessageId
        ?.takeIf { id -> thread.page?.messages?.any { it.id == id } == true }
    // Request-reply is offered only for an agent's answer in a non-shared thread that names an
    // agent slug and that the thread cannot already reply to. Otherwise the callback is null.
    // "Exact lines" brings the original message into view; "Review confirmation" asks the agent
    // to answer again in a thread that cannot reply to it yet.
    ChatVoiceContext(
        message.evidence,
        onOpenSource = openSource,
        onOpenProject = null,
        lines = originalId?.let { id -> { scope.launch { thread.reveal(id) } } },
        confirm = if (answersAsAgent && !thread.shared && message.evidence.agentSlug != null && !thread.canReply(message)) {
            { thread.requestReply(message) }
        } else null,
    )
    // Routing is hidden while the author still has to pick a recipient for a
    // correctable choice.
    message.chiefRouting
        ?.takeUnless { routing ->
            working?.choice?.let { it.kind == "author" && routing.state == "needs_recipient" && routing.canCorrect } == true
        }
        ?.let { routing -> ChatChiefRouting(message, routing, thread, model) }
    // One access row is drawn per entry, and none when the list is empty.
    message.access.forEach { ChatMessageAccess(it) }
    // Open ask-owner items, or a saved note for this message.
    if (message.askOwner.isNotEmpty() || thread.askOwnerNotes[message.id] != null) {
        ChatAskOwner(message, thread)
    }
    // Session runs mentioned in the user's own message in a shared thread.
    if (speaker is ChatSpeaker.Me && thread.shared && message.sessionMentions.isNotEmpty()) {
        ChatSessionRuns(message, thread)
    }
    // On the user's own message: a staff pause page of the form
    // `/agents/{uuid}` offers that agent's chat and desk; any other page
    // offers a generic answer and ask-again.
    if (speaker is ChatSpeaker.Me) {
        message.staffPausePage?.let { pause ->
            val slug = pause.removePrefix("/agents/").takeIf { pause.startsWith("/agents/") && ChatApi.isUuid(it) }?.lowercase()
            Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.CenterVertically) {
                if (slug != null) {
                    // Both primary staff buttons stay disabled while any agent is waking, so a
                    // second wake cannot start on top of it.
                    ChiefButton(
                        { scope.launch { model.openAgentConversation(slug) } },
                        ButtonKind.SECONDARY,
                        true,
                        enabled = model.wakingAgent == null
                    ) { ChiefText("Open chat") }
                    TextButton(onClick = { model.onLink?.invoke("chief://agents/$slug") }) { ChiefText("Desk") }
                } else {
                    ChiefButton({ model.api?.let { api -> model.onLink?.invoke(api.server.origin + pause) } }, ButtonKind.SECONDARY, true, enabled = model.wakingAgent == null) {
                        ChiefText("Answer")
                    }
                    TextButton(onClick = { onRequestReply(message.text) }) { ChiefText("Ask again") }
                }
            }
        }
    }
    // Without a pause page, the user's own message may carry a staff card.
    if (speaker is ChatSpeaker.Me && message.staffPausePage == null) {
        message.staffCard?.let { cardId ->
            TextButton(onClick = { model.openCardLink(cardId) }) { ChiefText("Open state card") }
        }
    }
    // Receipts for the message's directed recipients.
    if (message.directedIds.isNotEmpty()) GroupReceiptButton(message.directedIds, thread.directedReceipts)
}
