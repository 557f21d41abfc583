package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ConversationWork
import ai.selrira.chief.client.places.LogForm
import ai.selrira.chief.client.places.RunLog
import ai.selrira.chief.client.places.WorkDismiss
import ai.selrira.chief.client.places.WorkLine
import ai.selrira.chief.client.places.WorkLineState
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The content inside a work card bubble: the work task in small type and the
 * waiting question with its dismiss control, then the notices, the retry
 * control, the answer, the in-thread link and the run log.
 */
class ChatWorkCardContent(
    private val line: WorkLine,
    private val thread: ChatThread,
    private val scope: CoroutineScope,
    private val work: ConversationWork,
    private val stopping: Boolean,
    private val mine: Boolean,
    private val colors: Palette,
    private val folds: Boolean,
    private val privateConversation: Boolean,
    private val outcomePosted: Boolean,
    private val answer: String?,
    private val inThread: Pair<String, String>?,
    private val log: RunLog?,
    private val openPlace: (String) -> Unit,
    private val chat: ChatModel,
    private val showingLog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        if (line.state == WorkLineState.WAITING_ON_YOU) {
            line.task?.let { ChiefText(it, ChiefType.small, colors.textSecondary, maxLines = 2) }
            val question = waitingQuestionOf(line, thread)
            QuietQuestion(line.question ?: "It asked you something in this conversation.") {
                // With no known question, the card can only offer to open the place.
                if (question != null) QuestionAnswerContent(thread, question) else OpenPlaceContent(openPlace)
            }
            // Putting away needs the question; stopping cancels the work itself.
            val dismiss: (() -> Unit)? = when (line.dismiss) {
                is WorkDismiss.PutAway -> if (question != null) ({ thread.dismiss(question) }) else null
                // stopWork suspends, so it runs in the card's scope; the button below stays
                // disabled while stopping is true.
                WorkDismiss.Stop -> ({ scope.launch { thread.stopWork(work) } })
                null -> null
            }
            // No button when there is no dismiss kind, or when PutAway has no question to dismiss.
            if (dismiss != null) {
                ChiefButton(
                    dismiss,
                    ButtonKind.QUIET,
                    true,
                    enabled = !stopping,
                ) { ChiefText("Dismiss") }
            }
        }
        // Others see this only while the work waits on someone and carries no question text of its
        // own.
        if (line.state == WorkLineState.WORKING && line.waitingOn != null && !mine && line.question == null) {
            ChiefText("The owner’s input is needed.", ChiefType.small, colors.textMuted)
        }
        // Only the owner sees the private result.
        if (mine) work.privateResult?.let { result -> ChatPrivateResult(result) }

        // A lost request gets its own notice.
        ChatWorkLost(work, mine, thread)

        // A request that stopped where it was (Stop) is not dead. Offer to
        // continue exactly there, one tap, no re-typing. Only on stopped work
        // of your own that is not live and whose computer is not lost.
        if (mine && line.state == WorkLineState.STOPPED && !work.live && !work.computerLost) {
            // Without a retry turn there is nothing to resume from, so no button shows.
            work.retryTurnId?.let { turn ->
                val retrying = turn in thread.retryingWork
                ChiefButton(
                    { scope.launch { thread.retryWork(work.id, turn) } },
                    ButtonKind.SECONDARY,
                    true,
                    enabled = !retrying,
                ) { retryLabelContent(retrying) }
            }
        }

        // The answer shows unless the card folds, the conversation is
        // private, or the outcome was already posted.
        if (!folds && !privateConversation && !outcomePosted) { answer?.let { ChatMarkdown(it, ChiefType.voice) } }
        inThread?.let { (roomId, messageId) ->
            QuietLink("Answer in thread ›", showsArrow = true) { chat.openMessageThread(thread, roomId, messageId) }
        }
        // The caller owns this flag and toggles it; the card only reads it.
        if (showingLog.value) {
            // The log hides the outcome only when the conversation is private and the outcome has
            // not been posted yet.
            log?.let { RunLogView(it, LogForm.PAGE, showOutcome = outcomePosted || !privateConversation) }
        }
    }
}
