package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.ImproveStep
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import kotlinx.coroutines.launch

@Composable
fun CapImproveBox(
    model: CapsModel,
    item: CapItem,
    lastFeedback: String? = null,
) {
    val colors = Chief.colors
    val uriHandler = LocalUriHandler.current
    // Without a capId nothing is drawn at all, not even the heading.
    val capId = item.capId ?: return
    val chat = model.improveChat(capId)
    // Input is disabled while the model is acting or working.
    val busy = model.acting || model.working
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        // A null lastFeedback marks the first round; otherwise the wording offers a follow-up
        // change.
        Eyebrow(if (lastFeedback == null) "Improve this cap" else "Change it more")
        if (chat.entries.isEmpty()) {
            ChiefText(
                if (lastFeedback == null) {
                    "Say what it should do differently. Chief writes the change; nothing changes until you use it."
                } else {
                    "Say what's still not right, and Chief changes this change. Nothing changes until you use it."
                },
                ChiefType.small,
                colors.textSecondary,
            )
        } else {
            val onStart = remember(model, item) { { stopImprove(model, item) } }
            val onReset = remember(model, item) { { pickUpImprove(model, item) } }
            BuilderLog(chat, onStart, onReset) { run, isLast ->
                val openUri = remember(uriHandler) { { page: String -> uriHandler.openUri(page) } }
                ImproveEnd(run, isLast, model, item, openUri)
            }
        }
        chat.failure?.let { failure -> CapsNote(NoteTone.DANGER, failure.message) }
        // The composer is hidden while the chat is running, so only one request is in flight from
        // here.
        if (!chat.running) {
            // While a question is pending, the text goes to sendAnswer instead of starting a new
            // change.
            if (model.improving is ImproveStep.Question) {
                val onSend = remember(model, item) { { words: String -> sendAnswer(model, item, words) } }
                BuilderComposer(chat, "Your answer", "Answer", !busy, onSend)
            } else {
                val title = if (lastFeedback == null) "What it should do differently" else "What's still not right"
                val action = if (lastFeedback == null) "Improve" else "Change it more"
                // lastFeedback is a key because the lambda captures it; without it, a later round
                // would send the feedback from the earlier one.
                val onSend = remember(model, item, lastFeedback) {
                    { words: String -> sendChange(model, item, lastFeedback, words) }
                }
                BuilderComposer(chat, title, action, !busy, onSend)
            }
        }
    }
}

/** Stops the cap's improve run. */
private fun stopImprove(model: CapsModel, item: CapItem) {
    model.scope.launch { stopImprovingCap(model, item) }
}

/** Picks the cap's interrupted improve run up again. */
private fun pickUpImprove(model: CapsModel, item: CapItem) {
    model.scope.launch { pickUpImprovingCap(model, item) }
}

/** Answers the question Chief asked while improving the cap. */
private fun sendAnswer(model: CapsModel, item: CapItem, words: String) {
    model.scope.launch { answerImprovingCap(model, item, words) }
}

/** Asks for the cap to change; with a [versionId], for that change to change again. */
private fun sendChange(model: CapsModel, item: CapItem, versionId: String?, words: String) {
    model.scope.launch {
        if (versionId == null) model.improve(item, words) else improveCapWithVersion(model, item, words, versionId)
    }
}
