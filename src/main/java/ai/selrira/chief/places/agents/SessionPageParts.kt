package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.SessionMessage
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Glyph
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** What a session page's Messages section shows, read off its [SessionMessagesModel]. */
sealed class SessionMessagesState {
    object Idle : SessionMessagesState()
    object Loading : SessionMessagesState()
    /** The session's messages are not Chief's to read; the words say why. */
    class NotReadable(val message: String) : SessionMessagesState()
    class FailedRead(val message: String) : SessionMessagesState()
    class Loaded(val preview: SessionMessagesPreview) : SessionMessagesState()
}

/** The first messages of a session, how many more were read, and whether that was all it keeps. */
class SessionMessagesPreview(val items: List<SessionMessage>, val more: Int, val retentionNow: Boolean) {
    val isEmpty: Boolean get() = items.isEmpty()
}

/** The words of a session page's Messages section. */
object SessionMessagesPlaceUi {
    const val retryRead = "Read again"
    const val loading = "Reading its messages…"
    const val emptyDetail = "No messages to or from it yet."

    fun more(count: Int): String = if (count == 1) "1 more in the conversation" else "$count more in the conversation"

    /** Under the last message shown: everything it holds, or older ones no longer kept. */
    fun retentionBoundary(all: Boolean): String =
        if (all) "That is every message it holds." else "Older messages are no longer kept."
}

/** The words of a session page. */
object SessionsPlaceUi {
    const val capturesYet = "Chief hasn't seen an answer from it yet."
    const val openConversation = "Open the conversation"
}

/** What a session said or holds, as read: small, and selectable so it can be copied. */
@Composable
fun EvidenceText(text: String) {
    SelectionContainer { ChiefText(text, ChiefType.small, Chief.colors.text) }
}

/** The glyph that stands for a session of a coding harness. */
@Composable
fun SessionAgentGlyph() {
    Glyph(ChiefIcon.TERMINAL)
}

/** One message of a session: its vetted line, or nothing said when Core has no reading of it. */
@Composable
fun ConversationMessageRow(message: SessionMessage, color: Color) {
    ChiefText(message.view?.line ?: "A message Chief can't read out", ChiefType.small, color)
}
