package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.TemplateAct
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import kotlinx.coroutines.launch

/** The template conversation as its own view, one question at a time. */
@Composable
fun TemplateConversationView(
    model: CapGalleryModel,
    templateId: String,
    openService: (String) -> Unit,
    openPage: (String) -> Unit,
    visit: (String) -> Unit,
) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // Remembered per model so recomposition keeps handing the button the same callback.
    val back = remember(model) { { model.back() } }
    // Back is disabled while the model is working.
    ChiefButton(back, ButtonKind.QUIET, true, enabled = !model.working) {
        Text("Back")
    }

    val conversation = model.conversation
    // With no conversation yet, show "Reading it…" while working, otherwise a start button. The
    // return keeps everything below from drawing without a conversation.
    if (conversation == null) {
        if (model.working) {
            CapsReading("Reading it…")
        } else {
            val start = remember(scope, model, templateId) {
                { scope.launch { model.open(templateId) }; Unit }
            }
            ChiefButton(start, ButtonKind.SECONDARY, true) {
                Text("Begin the questions")
            }
        }
        return
    }
    // The conversation must be about the template that was opened.
    pre(conversation.templateId == templateId) {
        "the template opened"
    }

    // The title, then the opening words.
    ChiefText(conversation.title, type = ChiefType.title, color = colors.text,
        modifier = Modifier.semantics { heading() })
    // The count is spelled out only for one: 1 gives "one quick question", 3 gives "3 quick
    // questions".
    ChiefSays(
        "${conversation.intro} I'll ask " +
            (if (conversation.questions == 1) "one quick question"
             else "${conversation.questions} quick questions") + ", one at a time."
    )

    // Needs that are already met name the key in use; a need with more
    // than one key gets a button beside it.
    conversation.needs.filter { it.state == "ready" }.forEach { need ->
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            ChiefIconView(ChiefIcon.CHECK, colors.success, size = Tokens.Size.iconSmall)
            // A need with no keyWords falls back to "your key".
            ChiefText("Using ${need.keyWords ?: "your key"} for ${need.label.lowercase()}.",
                type = ChiefType.small, color = colors.text, modifier = Modifier.weight(1f))
            // With a single key there is nothing to choose, so no button.
            if (need.choices > 1) {
                val choice = remember(scope, model, need) {
                    { scope.launch { model.act(TemplateAct.Rechoose(need.need)) }; Unit }
                }
                ChiefButton(choice, ButtonKind.QUIET, true,
                    enabled = !model.working) { Text("Choose") }
            }
        }
    }

    val handoff = conversation.handoff
    val waiting = conversation.waitingNeed
    // A handoff outranks a waiting need, and either one hides the answered lines and the current
    // question.
    when {
        handoff != null -> {
            HandoffView(model, conversation)
            conversation.done?.let { DraftStep(model, conversation, it, openPage) }
        }
        waiting != null -> NeedStep(model, waiting, { way -> scope.launch { signInAndOpen(model, way, openPage) } }, openPage)
        else -> {
            conversation.answer?.let { WriterNotes(it) }
            conversation.answered.forEach { line ->
                ChiefSays(line.ask)
                PersonSays(line.words)
            }
            val question = conversation.current
            val done = conversation.done
            // The current question comes before the draft. If there is neither and the model is
            // idle, this step shows nothing.
            if (question != null) QuestionStep(model, conversation, question)
            else if (done != null) DraftStep(model, conversation, done, openPage)
            else if (model.working) CapsReading("Drafting it…")
        }
    }

    // The summary follows every branch once a conversation exists.
    Summary(model, conversation)

    // A link to see how the result looks to others.
    conversation.previewUrl?.let { url ->
        Column(
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            horizontalAlignment = Alignment.Start
        ) {
            Eyebrow("How people will see it")
            val open = remember(visit, url) { { visit(url) } }
            ChiefButton(open, ButtonKind.QUIET, true) {
                Text("Take a look")
            }
        }
    }

}
