package ai.selrira.chief.places.chat

import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.client.places.DirectoryAgent
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.Palette
import androidx.compose.ui.graphics.Color
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

val GROUP_GAP = 12.dp
val GROUPED_GAP = 2.dp
val MEDIA_MOST = 400.dp

/** Ask statuses after which a session's ask is over. */
val SESSION_ASK_ENDED = setOf("finished", "replied", "failed", "interrupted", "stood_down")

@Composable
internal fun HeaderMenu(
    chat: ChatModel, thread: ChatThread, listening: ChatListeningModel?,
    onPeople: () -> Unit, onOpenSheet: (HeaderSheet) -> Unit,
) {
    val theme = Chief.colors
    // The menu's open flag survives recomposition. Every entry clears it before acting, so the
    // menu closes even when the action is launched in the background.
    var open by remember { mutableStateOf(false) }
    Box {
        // An icon-only button, so the "More" content description is its only spoken label. TOUCH
        // sets the tap area, not the icon size.
        Box(
            Modifier.size(TOUCH)
                .clickable(role = Role.Button) { open = true }
                .semantics { contentDescription = "More" },
            contentAlignment = Alignment.Center,
        ) { ChiefIconView(ChiefIcon.MORE, theme.text) }
        // Tapping outside the menu or pressing back clears the same flag that each entry clears.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }, modifier = Modifier.background(theme.surface)) {
            // Agent entries only for a conversation that isn't shared and has a live agent row.
            if (!thread.shared) {
                val agent = chat.agentRowFor(thread.id)
                if (agent != null) {
                    DropdownMenuItem(
                        text = { Text(agentOpenLabel(agent, theme), color = theme.text) },
                        onClick = {
                            open = false
                            chat.onLink?.invoke("chief://agents/${agent.agentId}")
                        },
                    )
                    // Wake entry; disabled while another agent is being woken.
                    if (!agent.paused) {
                        DropdownMenuItem(
                            text = { Text(agentActionLabel(agent, theme), color = theme.text) },
                            onClick = {
                                open = false
                                chat.scope.launch { openAgentChat(chat, agent) }
                            },
                            enabled = chat.wakingAgent == null,
                        )
                    }
                }
            }
            DropdownMenuItem(
                text = { Text(findLabel(theme), color = theme.text) },
                onClick = { open = false; thread.finding = true },
            )
            DropdownMenuItem(
                text = {
                    Text(runLabel(theme), color = theme.text)
                },
                onClick = {
                    open = false
                    chat.scope.launch { runThreadAction(thread) }
                },
            )
            DropdownMenuItem(
                text = {
                    Text(peopleLabel(theme), color = theme.text)
                },
                onClick = { open = false; onPeople() },
            )
            DropdownMenuItem(
                text = { Text(historyLabel(theme), color = theme.text) },
                onClick = { open = false; onOpenSheet(HeaderSheet.HISTORY) },
            )
            // Without a listening model there are no modes to show, so the entry is left out
            // rather than disabled.
            if (listening != null) {
                DropdownMenuItem(
                    text = { Text(modesLabel(theme), color = theme.text) },
                    onClick = { open = false; onOpenSheet(HeaderSheet.MODES) },
                    trailingIcon = {
                        Box(Modifier.size(7.dp).clip(CircleShape)
                            .background(enabledDot(listening, theme, theme.textMuted)))
                    },
                )
            }
            DropdownMenuItem(
                text = { Text(shareMemoryLabel(theme), color = theme.text) },
                onClick = { open = false; onOpenSheet(HeaderSheet.SHARE_MEMORY) },
            )
            // Ask for access — shared conversations only.
            if (thread.shared) {
                DropdownMenuItem(
                    text = {
                        Text(requestAccessLabel(theme), color = theme.text)
                    },
                    onClick = { open = false; onOpenSheet(HeaderSheet.REQUEST_ACCESS) },
                )
            }
            DropdownMenuItem(
                text = { Text(recoverLabel(theme), color = theme.text) },
                onClick = { open = false; chat.scope.launch { recoverThread(thread) } },
            )
            if (thread.recoveryCount > 0 || thread.discardedCount > 0) {
                // Review recovered and discarded entries; not while recording voice.
                DropdownMenuItem(
                    text = { Text(reviewLabel(thread, theme), color = theme.text) },
                    onClick = { open = false; thread.reviewingRecoveries = true },
                    enabled = !thread.composer.recordingVoice,
                )
            }
            // Row actions only for a conversation that has a sidebar row.
            chat.sidebarRowFor(thread.id)?.let { live ->
                ConversationActionItems(
                    chat, live,
                    { open = false },
                    { chat.focus = ChatModel.Focus.LIST },
                )
            }
        }
    }
}

// -- the header menu's words and actions ---------------------------------------------------------

internal fun agentOpenLabel(agent: DirectoryAgent, theme: Palette): String = "Open @${agent.handle}"

internal fun agentActionLabel(agent: DirectoryAgent, theme: Palette): String = "Wake @${agent.handle}"

internal fun findLabel(theme: Palette): String = "Find in conversation"

internal fun runLabel(theme: Palette): String = "Check for new messages"

internal fun peopleLabel(theme: Palette): String = "People"

internal fun historyLabel(theme: Palette): String = "Chapters & working memory"

internal fun modesLabel(theme: Palette): String = "Your Chief here"

internal fun shareMemoryLabel(theme: Palette): String = "Share memory"

internal fun requestAccessLabel(theme: Palette): String = "Request access"

internal fun recoverLabel(theme: Palette): String = "Recover drafts"

internal fun reviewLabel(thread: ChatThread, theme: Palette): String {
    val count = thread.recoveryCount + thread.discardedCount
    return if (count == 1) "Review 1 draft" else "Review $count drafts"
}

/** The mode dot: the accent while Chief listens, [off] otherwise. */
internal fun enabledDot(listening: ChatListeningModel, theme: Palette, off: Color): Color =
    if (listening.mode == "listening") theme.accent else off

/** Wakes the agent behind the conversation and opens its chat. */
internal suspend fun openAgentChat(chat: ChatModel, agent: DirectoryAgent) = chat.wakeAgent(agent)

/** Reads the conversation again from the server. */
internal suspend fun runThreadAction(thread: ChatThread) = thread.refresh()

/** Looks for drafts of this conversation kept elsewhere. */
internal suspend fun recoverThread(thread: ChatThread) = thread.recover()
