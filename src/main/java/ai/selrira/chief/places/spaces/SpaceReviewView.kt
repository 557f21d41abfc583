/*
 * Shows the space draft held in `spaces.review` so it can be checked before it is made, and draws
 * nothing when there is no draft. While `draft.drafting` is true, a keyed effect waits for the
 * draft's result and "Create space" stays disabled. Create, edit and drop all act on the model:
 * create and drop are launched in `spaces.scope`, and edit calls `editReview` directly. Both the
 * system back and the header back call `closeReview`.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

/**
 * A space Chief drafted, to check before it is made: what it is called and for, how it is kept,
 * who is in and what may join; make it, edit it, or drop it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SpaceReviewView(chat: ChatModel) {
    val spaces = chat.spaces
    val colors = Chief.colors
    val openPlace = LocalOpenPlace.current
    // With no draft under review, this view draws nothing, not even its background.
    val draft = spaces.review ?: return
    // Keyed on `draft.id`, so a new draft starts with the diff folded. The same flag is handed to
    // `SpaceReviewDiffs`.
    val showDiff = remember(draft.id) { mutableStateOf(false) }
    BackHandler { spaces.closeReview() }
    // While Chief still drafts, the review waits for the space the draft turns into.
    LaunchedEffect(draft.id, draft.drafting) {
        // The effect restarts whenever `drafting` changes. When drafting turns false, the running
        // wait is cancelled and the new run does nothing.
        if (draft.drafting) awaitSpaceReview(spaces, chat, openPlace)
    }
    Column(Modifier.fillMaxSize().background(colors.bg).statusBarsPadding()) {
        // The header's back action calls the same `closeReview` as the system back.
        SpaceScreenHeader(SpaceReview.title(draft), "Back", { spaces.closeReview() }, true)
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s4),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        ) {
            // Up to three notes can stack here, in this order: the review's own problem, the
            // shared notice, and Chief's problem with the draft.
            spaces.reviewProblem?.let { ChatNote(it, NoteTone.WARN) }
            spaces.notice?.let { ChatNote(it, action = "Done", onAction = { spaces.notice = null }) }
            draft.chiefProblem?.let { ChatNote(it, NoteTone.WARN) }
            // What the user said is always shown in quotes, even while Chief is still drafting.
            ChiefText("“${draft.said}”", ChiefType.body, colors.textSecondary)
            if (draft.drafting) ChatProgress("Chief is drafting your space…")
            draft.name?.let { ChiefText(it, ChiefType.subheading, colors.text) }
            draft.about?.let { ChiefText(it, ChiefType.small, colors.textSecondary) }
            ChiefText(draft.how.line, ChiefType.ui, colors.text)
            SpaceReviewDiffs(draft, colors, showDiff)
            // Each person contributes the second item of their pair, followed by any emails. One
            // person "Ana" plus one email gives two entries.
            val people = draft.people.map { it.second } + draft.emails
            // The "Who's in" line is left out when nobody is listed.
            if (people.isNotEmpty()) ChiefText("Who's in: " + people.joinToString(", "), ChiefType.small, colors.textSecondary)
            if (draft.agents.isNotEmpty()) ChiefText("Agents: " + draft.agents.joinToString(", "), ChiefType.small, colors.textSecondary)
            ChiefText(if (draft.withChief) "Chief is in the space" else "Chief stays out", ChiefType.small, colors.textSecondary)
            ChiefText(SpaceReview.linkWords(draft.askFirst), ChiefType.small, colors.textSecondary)
            // Each need is shown as its own muted bullet.
            draft.needs.forEach { ChiefText("• $it", ChiefType.small, colors.textMuted) }
        }
        FlowRow(
            Modifier.fillMaxWidth().padding(Tokens.Space.s4),
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            // Create is blocked both while another action is running and while Chief is still
            // drafting.
            ChiefButton(
                { spaces.scope.launch { createSpaceFromReview(spaces, chat, openPlace) } },
                ButtonKind.PRIMARY, true, enabled = !spaces.acting && !draft.drafting,
            ) { ButtonText("Create space") }
            // Edit and drop stay enabled while drafting and are blocked only while `spaces.acting`
            // is set.
            ChiefButton({ spaces.editReview(1) }, ButtonKind.SECONDARY, true, enabled = !spaces.acting) { ButtonText("Edit") }
            ChiefButton({ spaces.scope.launch { dropSpaceReview(spaces) } }, ButtonKind.QUIET, true, enabled = !spaces.acting) { ButtonText("Drop it") }
        }
    }
}
