package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.ThreadMessage
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch


/**
 * A one-line notice that this chat is private to the user.
 */
@Composable
fun ChatPrivateNotice() {
    val colors = Chief.colors
    Row(
        modifier = Modifier.fillMaxWidth().semantics(true) { },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChiefIconView(ChiefIcon.LOCK, colors.textMuted, 12.dp)
        ChiefText("Your private chat with your Chief. Only you see it.", ChiefType.small.at(12f), colors.textMuted)
    }
}

/**
 * The named sessions' reply promise with its stop control: one line for each
 * session mentioned in the message, shown until the routed run has ended or an
 * agent reply to the message is in the thread. Any stop note for the message
 * follows the lines.
 */
@Composable
fun ChatSessionRuns(
    message: ThreadMessage,
    thread: ChatThread,
) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // Lowercased so reply links in the thread match this message regardless of id case.
    val asked = message.id.lowercase()
    // The line clears once the routed run has ended, or once an agent reply
    // to this message is in the thread.
    val routed = message.chiefRouting?.state in SESSION_ASK_ENDED ||
        thread.page?.messages.orEmpty().any { it.agent != null && it.replyTo?.lowercase() == asked }
    // Returning before the effect below drops the session lookup from composition as soon as the
    // line clears, so no lookup runs for an answered message.
    if (routed) return
    val space = thread.namedSessionSpace
    // Relaunches when the space, discussion or mentions change; with no named session space
    // nothing is looked up.
    LaunchedEffect(space, thread.discussion, message.sessionMentions) {
        if (space != null) thread.lookUpSessions(message.sessionMentions, space)
    }
    Column(verticalArrangement = Arrangement.spacedBy(Space.S1), horizontalAlignment = Alignment.Start) {
        for (name in message.sessionMentions) {
            // Until the lookup fills namedSessions, the session is null: the line reads "The
            // session" and has no Stop button.
            val session = thread.namedSessions[name]
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.S2), verticalArrangement = Arrangement.Center) {
                ChiefText("${session?.displayName ?: "The session"} is working on it · its answer posts as a reply", ChiefType.small, colors.textSecondary)
                // The session carries no owner: the stop goes on behalf of whoever asked it (the
                // message's author), which the thread drops when that is me.
                val owner = message.authorId.takeIf { session != null }
                // Stop shows only when the session's owner is known and the message id passes
                // ChatApi.isUuid; otherwise the line is text alone.
                if (owner != null && ChatApi.isUuid(message.id)) {
                    ChiefButton(
                        onClick = { scope.launch { stopSession(thread, message, owner) } },
                        kind = ButtonKind.SECONDARY,
                        compact = true,
                        enabled = message.id !in thread.stoppingSessions,
                    ) { ChiefText("Stop") }
                }
            }
        }
        // Stop notes are keyed by message, so one note follows all session lines.
        thread.sessionStopNotes[message.id]?.let { ChiefText(it, ChiefType.small, colors.textSecondary) }
    }
}
