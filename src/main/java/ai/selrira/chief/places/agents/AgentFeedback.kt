/*
 * Renders a sheet for giving, amending or withdrawing one piece of agent feedback, backed by a
 * draft stored in model.feedbackDrafts under the target's id. The draft is seeded once per target,
 * stored through keepDraft, and replaced by a changed copy on every edit. Progress comes from
 * page.busy, failures from page.notice, and a conflicting draft gets refresh and apply-to-current
 * actions. Sending goes through page.sendFeedback, and the sheet closes only when that call
 * returns true.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentFeedback
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
internal fun FeedbackSheet(
    target: FeedbackTarget, model: AgentsModel, page: AgentPageModel,
    api: ChiefApi, agent: AgentSummary, feedback: AgentFeedback?, dismiss: () -> Unit,
) {
    val c = Chief.colors; val scope = rememberCoroutineScope()
    // Computed once per target id. A stored draft wins; otherwise a draft is seeded only for new
    // feedback (no feedbackId) or when the loaded feedback's id matches the target's ignoring
    // case, so "AB12" matches "ab12". Any other case yields null.
    val fresh = remember(target.id) {
        model.feedbackDrafts[target.id] ?: if (
            target.feedbackId == null ||
            feedback?.id?.lowercase() == target.feedbackId.lowercase()
        ) FeedbackDraft.of(target, feedback) else null
    }
    // Read from the model on each recomposition so stored edits show, falling back to the seed
    // before the effect below has stored it.
    val draft = model.feedbackDrafts[target.id] ?: fresh
    // Stores the seed only when no draft exists, so a kept draft is never overwritten; the effect
    // keeps this write out of composition.
    LaunchedEffect(target.id) { if (model.feedbackDrafts[target.id] == null) fresh?.let(model::keepDraft) }
    val busy = "feedback:${target.id}" in page.busy
    // The loaded entry matching the target's feedbackId, ignoring case; null for new feedback or
    // when nothing matches.
    val current = target.feedbackId?.let { id -> page.feedback.firstOrNull {
        it.id.lowercase() == id.lowercase() } }
    // Reads the latest stored draft rather than the captured one, so consecutive edits build on
    // each other. A pending draft is left untouched, so edits cannot alter an unconfirmed save.
    val update = remember(model, target, fresh) { { change: (FeedbackDraft) -> FeedbackDraft ->
        (model.feedbackDrafts[target.id] ?: fresh)?.takeUnless(FeedbackDraft::pending)
            ?.let { model.keepDraft(change(it)) }
    } }
    AgentsSheet(dismiss) {
        // Reached when the target names feedback whose id differs from the loaded one and no draft
        // was kept.
        if (draft == null) {
            ChiefText("This feedback is no longer listed here. Close this, then open it again from Feedback & learning.",
                ChiefType.Body, c.text)
            ChiefButton(dismiss, ButtonKind.QUIET, true, content = { ButtonText("Close") }); return@AgentsSheet
        }
        AgentsSheetHeader(if (target.withdraw) "Withdraw feedback" else if (target.feedbackId == null)
            "Give feedback to ${agent.handle}" else "Amend feedback", close = dismiss)
        // Shows at most the first 8 characters of the run id, or nothing when there is no run.
        ChiefText("For ${agent.handle}${target.runId?.let { " · run ${it.take(8)}" }.orEmpty()}",
            ChiefType.Mono, c.textSecondary)
        target.title?.let { SelectionContainer { ChiefText(it, ChiefType.Body, c.text) } }
        // Revision details appear only when amending, never while withdrawing.
        draft.revision?.takeIf { !target.withdraw }?.let { revision ->
            ChiefText("Editing from revision $revision", ChiefType.Small, c.textSecondary)
            draft.baseline?.let {
                AgentsDisclosure("Words when this editor opened") {
                    SelectionContainer { ChiefText(it, ChiefType.Body, c.text) }
                }
            }
        }
        // While locked, the editors are replaced by selectable read-only text.
        val locked = busy || draft.pending
        if (target.withdraw) {
            ChiefText("Withdraw this feedback and its attributable active lesson. Earlier words, responses and brief history remain visible.",
                ChiefType.Body, c.text)
            SelectionContainer { ChiefText(draft.body, ChiefType.Voice, c.text) }
        } else {
            ChiefText("What worked well, or what should change?", ChiefType.Compact, c.text)
            if (locked) SelectionContainer { ChiefText(draft.body, ChiefType.Body, c.text) }
            else AgentsEditor(draft.body, {text -> update { it.copy(body = text) }}, "Feedback", 140.dp)
            ChiefText("Corrected example or preferred version (optional)", ChiefType.Small, c.text)
            if (locked) SelectionContainer { ChiefText(draft.example, ChiefType.Body, c.text) }
            else AgentsEditor(draft.example, {text -> update { it.copy(example = text) }},
                "Corrected example, optional", 80.dp)
            ChiefText("Saving retains your exact words. The agent explains its interpretation and any lesson separately in Feedback & learning. Saving does not confirm reading or application.",
                ChiefType.Small, c.textSecondary)
        }
        // Hidden during a send, since the spinner already shows progress.
        if (draft.pending && !busy) AgentsNote(AgentsNoteTone.WARN, PlaceIcon.of(ChiefIcon.ALERT),
            "Save is unconfirmed. Retry sends the same original request and key.")
        // Refresh reloads the agent's feedback; applying is offered only when the matching entry
        // is still active, otherwise its withdrawal is reported.
        if (draft.conflict) Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            AgentsNote(AgentsNoteTone.WARN, PlaceIcon.of(ChiefIcon.ALERT),
                "This feedback changed since you opened it. Your words are kept here.")
            ChiefButton({ scope.launch { page.loadFeedback(api, agent) } }, ButtonKind.SECONDARY, true,
                content = { ButtonText("Refresh feedback") })
            current?.let { f ->
                if (f.current.isActive) ChiefButton({ page.applyToCurrent(target, model) },
                    ButtonKind.SECONDARY, true,
                    content = { ButtonText("Apply my ${if (target.withdraw) "withdrawal" else "amendment"} " +
                        "to revision ${f.current.revision}") })
                else ChiefText("This feedback was withdrawn. Its history remains available.",
                    ChiefType.Small, c.textSecondary)
            }
        }
        // Only failed notices are shown here.
        page.notice?.takeIf { !it.ok }?.let {
            AgentsNote(AgentsNoteTone.BAD, PlaceIcon.of(ChiefIcon.ALERT), it.words)
        }
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            // Disabled while a send runs, so the draft cannot be dropped mid-request.
            ChiefButton({ model.discardDraft(target); dismiss() }, ButtonKind.QUIET, true, enabled = !busy,
                content = { ButtonText("Discard this draft") })
            Spacer(Modifier.weight(1f))
            // Enabled only when idle and free of conflict; withdrawal needs no words, but saving
            // needs a non-blank body.
            ChiefButton({ scope.launch {
                if (page.sendFeedback(target, api, agent, model)) dismiss()
            } }, kind = if (target.withdraw) ButtonKind.DANGER else ButtonKind.PRIMARY, true,
                enabled = !busy && !draft.conflict &&
                    (target.withdraw || draft.body.isNotBlank()),
                content = { if (busy) CircularProgressIndicator(Modifier.size(16.dp), c.textMuted, 2.dp)
                else ButtonText(if (draft.pending) "Retry original request"
                else if (target.withdraw) "Withdraw feedback" else "Save feedback") })
        }
        ChiefText("Closing keeps this draft until you quit Chief.", ChiefType.Small, c.textMuted)
    }
}
