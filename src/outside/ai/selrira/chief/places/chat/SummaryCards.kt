package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadMessage
import ai.selrira.chief.client.places.ThreadRunSummary
import ai.selrira.chief.theme.FacePerson

import androidx.compose.runtime.Composable

// Shows the summary cards of a message, only when it carries a run summary.
class SummaryCards(
    private val summary: ThreadRunSummary?,
    private val message: ThreadMessage,
    private val thread: ChatThread,
    private val chat: ChatModel,
    private val me: FacePerson,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Only whether a summary exists matters; its contents are never read here.
        summary ?: return
        ChatItems.summaryCards(message, thread.page, chat.cards(thread.id)).forEach {
            ChatCardView(it, chat, me)
        }
    }
}
