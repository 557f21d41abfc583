/*
 * Renders the cards of the chat stream in Compose. ChatCardView reads one Card and the shared
 * ChatModel and derives flags such as needsYou, compact, closed and inRowReplies. From those flags
 * it picks a head row, one body and one action block out of long if/else chains, and the order of
 * those chains decides which branch wins when several flags hold. The helpers below draw one part
 * each (overflow menu, draft mail, compact body, fact lines, question row, lesson, quieter and
 * not-useful controls, setup sections) and send taps back to ChatModel on its coroutine scope.
 * Per-card UI state lives in remember blocks keyed on card.id, so it resets when another card
 * takes the slot. Several actions here add the card id to model.answering, which the views read as
 * processing to disable their buttons.
 */
package ai.selrira.chief.places.chat

import androidx.compose.ui.unit.dp
import ai.selrira.chief.client.places.Card
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.client.places.CardAction
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.launch
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import ai.selrira.chief.client.places.CardOption
import ai.selrira.chief.shell.LocalOpenAccess
import ai.selrira.chief.shell.LocalOpenAgentReview
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.shell.LocalOpenProjects
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.AgentMark
import ai.selrira.chief.theme.AllowedLine
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.HeldAllows
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import java.util.Locale
import ai.selrira.chief.client.places.CardCleared
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import ai.selrira.chief.client.places.CardLesson
import ai.selrira.chief.contract.pre
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import ai.selrira.chief.theme.Tokens.Space
import ai.selrira.chief.client.places.NotUsefulReason
import androidx.compose.ui.semantics.selected
import ai.selrira.chief.client.places.CardQuieter
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.onFocusChanged
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import ai.selrira.chief.client.places.PresentedSection

/**
 * Minimum height of a card's head row, and the height of the menu button's tap box, so the
 * ellipsis lines up with the head.
 */
val CARD_HEAD = 32.dp

/**
 * Side length of the avatar or cap badge at the start of the head row.
 */
val CARD_FACE = 20.dp

val ROW_BUTTON = 36.dp

/**
 * The card overflow-menu button: the ellipsis that opens the [CardMenu] list.
 */
@Composable
fun CardMenuButton(
    card: Card,
    model: ChatModel,
    entries: List<CardMenu.Entry>,
    compact: Boolean,
    notUseful: () -> Unit,
) {
    val colors = Chief.colors
    val scope = model.scope
    // Whether the dropdown is shown. It is keyed on card.id, so a slot that starts showing another
    // card starts closed.
    val open = remember(card.id) { mutableStateOf(false) }
    // Null means the menu is at its first level. A non-null list switches the same dropdown to the
    // snooze times, each a label paired with the instant to snooze until.
    val snoozeTimes = remember(card.id) { mutableStateOf<List<Pair<String, Instant>>?>(null) }
    Box(contentAlignment = Alignment.TopStart) {
        // The tap box is Tokens.Size.target wide and CARD_HEAD high. It is disabled while compact
        // is true, and ChatCardView passes its processing flag there, so the menu can't open while
        // an answer is in flight. Each open resets snoozeTimes to null, so a tap on the button
        // always starts at the first level.
        Box(
            modifier =
                Modifier
                    .size(Tokens.Size.target, CARD_HEAD)
                    .clickable(
                        enabled = !compact,
                        role = Role.Button,
                        onClick = {
                            snoozeTimes.value = null
                            open.value = true
                        },
                    )
                    .semantics { contentDescription = "Card menu" },
            contentAlignment = Alignment.Center,
        ) {
            ChiefIconView(ChiefIcon.MORE, tint = colors.textSecondary, size = Tokens.Size.iconSmall)
        }
        // Dismissing only closes the menu. snoozeTimes keeps its value until the next tap on the
        // button resets it.
        DropdownMenu(
            expanded = open.value,
            onDismissRequest = {
                open.value = false
            },
            modifier = Modifier.background(colors.surface),
        ) {
            // The level is read once per composition, so the branch chosen below and the list it
            // draws agree.
            val times = snoozeTimes.value
            if (times != null) {
                // The second level: the snooze times. Picking one snoozes the card.
                times.forEach { (label, until) ->
                    DropdownMenuItem(
                        text = { timeLabel(label, colors) },
                        onClick = {
                            open.value = false
                            scope.launch { snoozeCard(model, card, until) }
                        },
                    )
                }
            } else {
                // The first level: the configured entries, with a divider after the done entry.
                entries.forEachIndexed { index, item ->
                    if (index > 0 && entries[index - 1] == CardMenu.Entry.DONE) {
                        // A hairline divider goes before any entry that directly follows DONE. For
                        // example, entries [DONE, SNOOZE] draw DONE, the line, then SNOOZE, while
                        // a DONE in last place gets no line.
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(vertical = Tokens.Space.s1).height(Tokens.Border.hairline).background(colors.line),
                        )
                    }
                    when (item) {
                        // Done closes the menu first and then marks the card done on the model's
                        // scope, so the menu is gone before the suspend call returns.
                        CardMenu.Entry.DONE ->
                            DropdownMenuItem(
                                text = { doneLabel(colors) },
                                onClick = {
                                    open.value = false
                                    scope.launch { markDone(model, card) }
                                },
                            )
                        // Not useful makes no model call here. It closes the menu and hands off to
                        // the caller's callback, which in ChatCardView opens the NotUsefulChooser
                        // under the card.
                        CardMenu.Entry.NOT_USEFUL ->
                            DropdownMenuItem(
                                text = { notUsefulLabel(colors) },
                                onClick = {
                                    open.value = false
                                    notUseful()
                                },
                            )
                        // Snooze leaves the menu open and swaps in the second level. The choices
                        // are computed at tap time from the current instant and the device's
                        // default zone.
                        CardMenu.Entry.SNOOZE ->
                            DropdownMenuItem(
                                text = { snoozeLabel(colors) },
                                onClick = { snoozeTimes.value = CardSnooze.choices(Instant.now(), ZoneId.systemDefault()) },
                                trailingIcon = { snoozeTrailingIcon(colors) },
                            )
                        // Dismiss goes through reportCard to CardAnswers.dismiss, not through a
                        // ChatModel method, after closing the menu.
                        CardMenu.Entry.DISMISS ->
                            DropdownMenuItem(
                                text = { dismissLabel(colors) },
                                onClick = {
                                    open.value = false
                                    scope.launch { reportCard(card, model) }
                                },
                            )
                    }
                }
            }
        }
    }
}

// The overflow menu's item labels, in the palette's text colour; literal words, the same in every
// locale. Dismiss is never flagged as destructive.
@Composable
private fun timeLabel(words: String, colors: Palette) = ChiefText(words, ChiefType.ui, colors.text)

@Composable
private fun doneLabel(colors: Palette) = ChiefText("Done", ChiefType.ui, colors.text)

@Composable
private fun notUsefulLabel(colors: Palette) = ChiefText("Not useful", ChiefType.ui, colors.text)

@Composable
private fun snoozeLabel(colors: Palette) = ChiefText("Snooze", ChiefType.ui, colors.text)

@Composable
private fun dismissLabel(colors: Palette) = ChiefText("Dismiss", ChiefType.ui, colors.text)

// Muted and small, so it reads quieter than the labels.
@Composable
private fun snoozeTrailingIcon(colors: Palette) = ChiefIconView(ChiefIcon.CHEVRON, colors.textMuted, Tokens.Size.iconSmall)

/**
 * Hands the instant picked from the second menu level straight to ChatModel.snooze.
 */
private suspend fun snoozeCard(model: ChatModel, card: Card, until: Instant) = model.snooze(card, until)


/**
 * The argument order flips here: the card comes first, then the model, as CardAnswers.dismiss
 * takes them.
 */
private suspend fun reportCard(card: Card, model: ChatModel) = CardAnswers.dismiss(card, model)

/**
 * One draft as a mail card: the mail header (To / Subject), then the body.
 * Not editing: the first six lines of body text, with a tappable "Show the
 * whole draft" disclosure when the body is long. Editing: the body in a
 * `ChiefField`, with Send / Dismiss under it.
 *
 * `body`/`to`/`subject` come from the `ChatModel.drafts` preview when present,
 * falling back to the card's own fields otherwise.
 */
@Composable
fun DraftMail(card: Card, model: ChatModel, editing: Boolean, onEditingChange: (Boolean) -> Unit) {
    val c = Chief.colors
    val scope = model.scope
    // The server preview for this draft, if it has been loaded. ChatCardView asks the model to
    // load it once per card when the card has a draftId and no preview yet.
    val serverPreview = model.drafts[card.id]
    // The editable body is keyed on editing as well as on card.id. It is re-seeded from the
    // preview or the card body each time edit mode opens or closes, so text typed before Dismiss
    // is dropped.
    var body by remember(editing, card.id) { mutableStateOf(serverPreview?.body ?: card.body.orEmpty()) }
    // The expanded state of the read-only body is keyed only on card.id, so it survives switching
    // edit mode on and off.
    var expanded by remember(card.id) { mutableStateOf(false) }
    val shape = RoundedCornerShape(Tokens.Radius.md)
    // The outer column clips to the rounded shape before it draws the border, so the header's
    // subtle background is cut to the same corners.
    Column(
        modifier = Modifier.fillMaxWidth().clip(shape).border(Tokens.Border.hairline, c.line, shape),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().background(c.subtle)
                .padding(horizontal = 14.dp, vertical = Tokens.Space.s3),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // Both header labels sit in a fixed 56dp column, so the To and Subject values
                // start at the same x.
                ChiefText("To", style = ChiefType.small, color = c.textMuted, modifier = Modifier.width(56.dp))
                // A missing or empty recipient shows a dash, not a blank.
                ChiefText(
                    serverPreview?.to?.takeIf { it.isNotEmpty() } ?: "—",
                    style = ChiefType.small, color = c.text, maxLines = 1,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                ChiefText("Subject", style = ChiefType.small, color = c.textMuted, modifier = Modifier.width(56.dp))
                // The subject falls back to the card title when the preview has none or has an
                // empty one.
                ChiefText(
                    serverPreview?.subject?.takeIf { it.isNotEmpty() } ?: card.title,
                    style = ChiefType.small, color = c.text, maxLines = 1,
                )
            }
        }
        // A hairline rule separates the mail header from the body.
        Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(c.line))
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            if (editing) {
                ChiefField(
                    value = body,
                    onValueChange = { body = it },
                    placeholder = "What the draft says",
                    modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp),
                    false,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                ) {
                    ChiefButton(
                        {
                            scope.launch {
                                // The button is disabled while the body is blank, so a blank
                                // body never goes. Edit mode closes once the edit is sent.
                                editDraft(model, card, body)
                                // onEditingChange(false) runs only after editDraft returns. If
                                // editDraft throws, edit mode stays open with the typed body still
                                // in place.
                                onEditingChange(false)
                            }
                        },
                        ButtonKind.SECONDARY,
                        true,
                        enabled = body.isNotBlank(),
                    ) {
                        ChiefText("Send", style = ChiefType.small, color = Chief.colors.text)
                    }
                    // Dismiss here only leaves edit mode and touches no draft. Because the body is
                    // keyed on editing, the edited text is then replaced by the preview or card
                    // body.
                    ChiefButton({ onEditingChange(false) }, ButtonKind.QUIET, true) {
                        ChiefText("Dismiss", style = ChiefType.small, color = Chief.colors.textMuted)
                    }
                }
            } else {
                // Read mode caps the body at six lines until the disclosure is tapped.
                ChiefText(
                    serverPreview?.body ?: card.body.orEmpty(),
                    style = ChiefType.body.at(15f).copy(line = 25f),
                    color = c.text,
                    maxLines = if (expanded) Int.MAX_VALUE else 6,
                )
                // The disclosure is chosen by character count, not by measured overflow: a
                // 400-character body shows it and a 300-character one does not, whatever its line
                // count. It reads the same preview-or-card source as the text above. Expanding is
                // one-way, since nothing sets expanded back to false.
                if (!expanded && (serverPreview?.body ?: card.body).orEmpty().length > 320) {
                    Box(
                        modifier = Modifier.clickable(role = Role.Button) { expanded = true },
                    ) {
                        ChiefText("Show the whole draft", style = ChiefType.small, color = c.accentText)
                    }
                }
            }
        }
    }
}

// One card in the chat stream: a head row, the body, and the actions that fit the card's kind.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatCardView(
    card: Card,
    chat: ChatModel,
    me: FacePerson,
    details: (@Composable () -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
) {
    val cr = Chief.colors
    val scope = chat.scope
    val openPlace = LocalOpenPlace.current
    val openAccess = LocalOpenAccess.current
    val openProjects = LocalOpenProjects.current
    val openAgentReview = LocalOpenAgentReview.current
    val uriHandler = LocalUriHandler.current
    // Only cards whose source is exactly "chief" count here. They never get the overflow menu, and
    // they take the access-grant branch of the action area when they need the person.
    val isChief = card.source == "chief"
    // A non-null local answer settles the card: it turns off the needs-you highlight and switches
    // the action area to the outcome pill.
    val answered = chat.answered[card.id]
    // True while the model's answering set holds this card's id. Most buttons below are disabled
    // while it is true.
    val processing = card.id in chat.answering
    // The pending held allow for this card, if there is one. The AllowedLine branch uses it, and
    // its undo calls HeldAllows.undo for this id.
    val heldOutcome = HeldAllows.entry(card.id)
    // The effect re-runs whenever the card id or its heldDraft changes, and hands a non-null held
    // draft to the model once per change.
    LaunchedEffect(card.id, card.heldDraft) {
        card.heldDraft?.let { chat.showHeldDraft(card, it) }
    }
    // A consent card counts as needing the person only while it is waiting and still needs a
    // decision.
    val waitingConsent = card.providerConsent && card.needsDecision && card.waiting
    // needsYou drives the accent border, the head background and the label colour. A local answer
    // switches it off even while the card's own flags still say it needs the person.
    val needsYou = (card.needsYou || waitingConsent) && answered == null
    val draft = chat.drafts[card.id]
    // The option chosen earlier through a link, found by id among the card's options. An id that
    // matches none gives null.
    val picked = chat.linkChoices[card.id]?.let { id ->
        card.options.firstOrNull { it.id == id }
    }
    // Cards of a kind that CardKinds.owns draw OwnKindBody and OwnKindActions in place of the
    // generic fact lines and action blocks.
    val ownsAction = CardKinds.owns(card)
    // A question whose authored options are answered through the chief_card_answer tool. It shows
    // compact with one-tap replies. Any special flag, a draft id, an owned kind or an empty option
    // list rules it out.
    val inRowReplies = !card.needsYou && !card.proposal && !card.agentNeeds && !card.appsOffer &&
        card.draftId == null && card.answerTool == "chief_card_answer" &&
        card.options.isNotEmpty() && !ownsAction
    // A card is closed when it is no longer waiting, its source is not "chief", and it has no
    // local answer. Such a card shows a closing line and gets no actions.
    val closed = !card.waiting && !isChief && answered == null
    // Plain cards carry none of the special flags. Together with inRowReplies cards they make up
    // the compact layout.
    val plain = !inRowReplies && !ownsAction && !isChief && !card.needsYou &&
        !waitingConsent && !card.proposal && !card.agentNeeds && !card.appsOffer &&
        card.draftId == null && card.recovery == null && !card.providerConsent &&
        card.setupOutcome == null && card.setupReviewPage == null
    val compact = inRowReplies || plain
    // The replies feed both the number-key shortcut and the QuestionRow buttons. Other cards get
    // an empty list, so number keys do nothing on them.
    val replies = if (inRowReplies) CardAnswers.authored(card) else emptyList()

    // The local highlight of the chosen reply. It is seeded from the link choice and re-seeded
    // whenever that choice's id changes.
    var pickedId by remember(card.id, picked?.id) { mutableStateOf(picked?.id) }
    // Marks the option as picked at once, so the row reflects the choice, and then sends the
    // answer on the model's scope.
    val answerWith: (CardOption) -> Unit = { option ->
        pickedId = option.id
        scope.launch { chat.answer(card, option) }
    }
    // Set through QuestionRow's focus callback while its answer field has focus, so digits typed
    // there don't fire number-key answers.
    var typing by remember(card.id) { mutableStateOf(false) }
    var compactOpen by remember(card.id) { mutableStateOf(false) }
    var notUsefulOpen by remember(card.id) { mutableStateOf(false) }
    // The not-useful entry needs all of these: a feedback row, no feedback yet, a card that takes
    // not-useful, no local answer, and a card that is not closed.
    val showFeedbackMenu = card.feedbackRow && card.feedback == null && card.takesNotUseful &&
        answered == null && !closed
    // Only cards whose source is not "chief" and that don't need the person get an overflow menu.
    // An empty list hides the menu button and restores the head row's full end padding.
    val menuItems = if (!isChief && !card.needsYou) {
        val menu = CardMenu.inRow(card, inRowReplies, plain)
        CardMenu.entries(card, menu, showFeedbackMenu,
            card.waiting && answered == null && !closed, inRowReplies)
    } else emptyList()
    val shape = RoundedCornerShape(Tokens.Radius.lg)
    val context = LocalContext.current
    // Holds a message when a credential-screen grant is refused or cancelled or can't launch, or
    // whatever message finishAccess returns.
    var launchError by remember(card.id) { mutableStateOf<String?>(null) }
    // Consent state is keyed on the consent path as well, so a new path starts idle and with no
    // error.
    var consentBusy by remember(card.id, card.calendarConsentPath) { mutableStateOf(false) }
    var consentError by remember(card.id, card.calendarConsentPath) { mutableStateOf<String?>(null) }
    var capReviewOpen by remember(card.id) { mutableStateOf(false) }
    // The option whose grant waits on the credential screen. It is cleared as soon as any result
    // arrives.
    var pendingOption by remember(card.id) { mutableStateOf<CardOption?>(null) }
    // The grant mode passed to both grantAccess and finishAccess. Nothing in this view assigns it
    // after the initial value.
    val grantMode by remember(card.id) { mutableStateOf("standing") }
    // A grant that needs the credential screen finishes here once the person confirmed there.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val option = pendingOption
        pendingOption = null
        // With an option pending, any result code other than RESULT_OK sets an error and finishes
        // nothing. A result with no pending option does nothing at all.
        if (option != null && result.resultCode != android.app.Activity.RESULT_OK) {
            launchError = "The request was not approved. Authentication was cancelled, failed, or the request changed."
        } else if (option != null) scope.launch {
            // finishAccess's return value replaces launchError outright, so a null return clears
            // any earlier message.
            launchError = chat.finishAccess(card, option, grantMode)
        }
    }
    // The head label. Any of the listed recovery kinds, a lesson, or a needs-you or
    // waiting-consent flag reads "Needs you", ahead of the kind-based labels below. A null
    // recovery matches none of the listed kinds.
    val label = if (card.recovery in listOf("resume_agent", "review_access", "reconnect_account") ||
        card.lesson != null || card.needsYou || card.agentNeeds || waitingConsent) {
        "Needs you"
    } else when {
        card.proposal -> "Proposal"
        card.draftId != null -> "Draft"
        inRowReplies -> "Question"
        card.kind == "held_wake" -> "Held, budget used"
        else -> "For you"
    }
    // Who the card is from. Recovery cards always read as Chief, and a missing sender falls back
    // to per-kind words. For example, an approval with no giving option and no from reads "your
    // agent", while one with a giving option reads "your agent's cap request".
    val who = when {
        card.recovery != null -> "Chief"
        isChief -> "Chief access"
        card.kind == "approval" && card.options.none { it.gives } -> card.from ?: "your agent"
        else -> when (card.kind) {
            "approval" -> card.from ?: "your agent's cap request"
            "turn" -> card.from ?: "more turns"
            "use" -> card.from ?: "a use of your cap"
            else -> card.from ?: "Chief"
        }
    }
    // Edit mode for a draft card, shared with DraftMail through its callback and set by the Edit
    // button further down.
    var editing by remember(card.id) { mutableStateOf(false) }
    // Loads the draft preview once per card when it is missing. draft is read from the composition
    // that launched the effect and is not a key, so a later change to it starts no new load.
    LaunchedEffect(card.id) {
        if (card.draftId != null && draft == null) chat.loadDraft(card)
    }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(cr.surface, shape)
            .border(Tokens.Border.hairline, if (needsYou) cr.accentLine else cr.line, shape)
            .semantics {
                // Screen readers hear the head line, the title and any local outcome as one
                // description, for example "Question · Chief. Pick a time" with ". " and the
                // outcome appended once answered.
                contentDescription = buildString {
                    append("$label · $who. ${card.title}")
                    answered?.let { append(". ${it.outcome}") }
                }
            }
            // Number keys answer a question card with its authored replies.
            .onKeyEvent { event ->
                val option = CardKeys.number(event)?.let { replies.getOrNull(it.toInt() - 1) }
                // A key answers only when no answer field has focus and the card is open,
                // unanswered and not in flight. Returning true consumes the event.
                if (option != null && !typing && answered == null && !closed && !processing) {
                    answerWith(option)
                    true
                } else false
            },
    ) {
        // Compact cards get tighter top padding and none at the bottom. The end padding shrinks to
        // 2dp when the menu button, itself a full-size tap target, fills that edge.
        Row(
            Modifier
                .fillMaxWidth()
                .background(if (needsYou) cr.accentSoft else Color.Transparent)
                .padding(
                    start = Tokens.Space.s4,
                    top = if (compact) 6.dp else Tokens.Space.s2,
                    end = if (menuItems.isEmpty()) Tokens.Space.s4 else 2.dp,
                    bottom = if (compact) 0.dp else Tokens.Space.s2,
                )
                .heightIn(min = CARD_HEAD),
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The badge follows the raw needs-you and waiting-consent flags, not needsYou, so a
            // card answered locally still shows the cap badge.
            if (card.needsYou || waitingConsent) {
                Box(
                    Modifier
                        .size(CARD_FACE)
                        .background(cr.surface, RoundedCornerShape(6.dp))
                        .border(Tokens.Border.hairline, cr.accentLine, RoundedCornerShape(6.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    ChiefIconView(ChiefIcon.CAP, cr.accentText, 14.dp)
                }
            } else if (card.draftId == null && card.from != null) {
                // A card from a named sender with no draft shows the agent icon. Drafts and cards
                // with no sender show the halo mark.
                ChatAvatars(me, AgentMark.Icon(ChiefIcon.AGENT), CARD_FACE, cr.surface)
            } else {
                ChatAvatars(me, AgentMark.Halo, CARD_FACE, cr.surface)
            }
            ChiefText("$label · $who", ChiefType.label,
                if (needsYou) cr.accentText else cr.textMuted,
                Modifier.weight(1f), maxLines = 1)
            // An unsent draft with no local answer shows a state pill in place of the clock time.
            if (card.draftId != null && answered == null) {
                StatePill("Saved · not sent", PillTone.PLAIN)
            } else card.at?.let { at ->
                ChiefText(ChatTimes.clock(at), ChiefType.mono.at(12f), cr.textMuted, maxLines = 1)
            }
            if (menuItems.isNotEmpty()) {
                // processing goes in as the menu's compact flag, which disables the menu button
                // while an answer is in flight.
                CardMenuButton(card, chat, menuItems, processing, { notUsefulOpen = true })
            }
        }
        // Only full cards get a rule under the head. It takes the accent colour while the card
        // needs the person.
        if (!compact) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(Tokens.Border.hairline)
                    .background(if (needsYou) cr.accentLine else cr.line)
            )
        }

        if (compact) {
            // Compact cards put the chosen-option note, the closed line and the model's messages
            // in CompactBody's trailing slot, under its fact lines.
            CompactBody(card, compactOpen, { compactOpen = !compactOpen }) {
                if (picked != null && answered == null && !closed) {
                    ChatNote("Chosen: “${picked.label}”. Confirm it below.", NoteTone.INFO)
                }
                if (closed) ClosedLine(card, chat)
                // Results from the model show as info notes and errors as bad notes, both looked
                // up by card id.
                chat.cardResults[card.id]?.let { ChatNote(it, NoteTone.INFO) }
                chat.cardNotes[card.id]?.let { ChatNote(it, NoteTone.BAD) }
            }
        } else Column(
            Modifier.fillMaxWidth().padding(
                start = Tokens.Space.s4,
                top = Tokens.Space.s4,
                end = Tokens.Space.s4,
                bottom = Tokens.Space.s5,
            ),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
        ) {
            ChiefText(card.title, ChiefType.heading.at(19f), cr.text)
            // An owned kind replaces the generic fact lines with its own quoted body.
            if (ownsAction) OwnKindBody(card)
            else CardFactLines(card)
            // Only the first matching branch draws a body, in this order: draft mail, agent gaps,
            // setup sections, consent state, paragraphs, then a quoted body.
            if (!ownsAction && card.draftId != null) {
                DraftMail(card, chat, editing, { editing = it })
            } else if (!ownsAction && card.agentNeeds && card.gaps.isNotEmpty()) {
                NeedsGaps(card)
            } else if (card.presented.isNotEmpty()) {
                SetupPresented(card)
            } else if (card.providerConsent && !card.waiting) {
                // A consent card that is no longer waiting reads as verified only in the
                // "answered" state. Any other state reads as closed.
                ChiefText(
                    if (card.state == "answered") "Access verified." else
                        "This request was closed.",
                    ChiefType.body, cr.text,
                )
            } else if ((isChief || card.providerConsent || card.kind == "approval" ||
                    card.setupReviewPage != null) && card.body != null) {
                // A paragraph equal to the setup review page is skipped, so the page address is
                // not printed as body text.
                for (paragraph in card.paragraphs) {
                    if (paragraph != card.setupReviewPage) ChiefText(paragraph, ChiefType.body, cr.text)
                }
            } else if (!ownsAction && card.body != null) {
                // Any other body renders as a quote: a 2dp rule beside the text, stretched to the
                // text's height by IntrinsicSize.Min.
                Row(Modifier.height(IntrinsicSize.Min)) {
                    Box(Modifier.width(2.dp).fillMaxHeight().background(cr.lineStrong))
                    ChiefText(card.body, ChiefType.quote, cr.textSecondary,
                        Modifier.padding(start = Tokens.Space.s3))
                }
            }

            // Approval cards show the cap review once "What exactly it does" toggles it open. A
            // missing review shows a fixed notice in its place.
            if (card.kind == "approval" && capReviewOpen) {
                ChiefText(card.capRequestReview
                    ?: "Complete details are unavailable. Refresh this card or update Chief to review this request.",
                    ChiefType.small, cr.textSecondary)
                card.links.firstOrNull { it.id == "details" }?.let { link ->
                    ChiefButton({
                        // The link is resolved against the connected server's origin. With no api
                        // connection the tap does nothing.
                        chat.api?.let { api -> uriHandler.openUri(link.address(api.server.origin)) }
                    }, ButtonKind.QUIET) {
                        ButtonText(link.label)
                    }
                }
            }
            if (isChief) {
                // The note shows only when an offered option has the id "once".
                if (card.waiting && card.offeredOptions.any { it.id == "once" }) {
                    ChiefText("Your Chief goes on with the request by itself once you allow it.",
                        ChiefType.small, cr.textSecondary)
                }
                // Each rule gets its own collapsible review. The review resets when the card's
                // authorizationReview changes.
                for (rule in card.authorizationScope?.rules.orEmpty()) {
                    var expanded by remember(card.id, rule.id, card.authorizationReview) {
                        mutableStateOf(false)
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                        ChiefButton({ expanded = !expanded }, ButtonKind.QUIET, true) {
                            // For example, displayName "Calendar" with accountId "a1" reads
                            // "Calendar · a1 · Review details" while collapsed. A null part is
                            // dropped along with its separator.
                            ButtonText(listOfNotNull(rule.displayName, rule.accountId).joinToString(" · ") +
                                if (expanded) " · Hide details" else " · Review details")
                        }
                        if (expanded) ChiefText(rule.reviewText, ChiefType.small, cr.textSecondary)
                    }
                }
                // One more toggle reviews the permission scope as a whole, under the per-rule
                // toggles.
                card.authorizationScope?.let { toolScope ->
                    var expanded by remember(card.id, card.authorizationReview) { mutableStateOf(false) }
                    ChiefButton({ expanded = !expanded }, ButtonKind.QUIET, true) {
                        ButtonText("Review permission")
                    }
                    if (expanded) ChiefText(toolScope.reviewText, ChiefType.small, cr.textSecondary)
                }
                // When the card can't show the full review, giving options are disabled in the
                // action area below. This note says why, while options that don't give stay
                // usable.
                if (card.waiting && !card.authorizationReviewSupported && card.options.any { it.gives }) {
                    ChatNote("Update Chief to review the complete permission before approving. You can still deny this request.",
                        NoteTone.WARN)
                }
            }

            // An apps-offer card names the machine when there is one, then the fixed Settings
            // sentence.
            if (card.appsOffer) {
                ChiefText(
                    (card.machine?.let { "ChatGPT is open on $it. " } ?: "") +
                        "You can change this any time in Settings.",
                    ChiefType.small, cr.textSecondary,
                )
            }

            if (picked != null && answered == null && !closed) {
                ChatNote("Chosen: “${picked.label}”. Confirm it below.", NoteTone.INFO)
            }
            if (closed) ClosedLine(card, chat)
            // Recovery details stay behind a toggle that starts closed for each card.
            if (card.recovery != null && card.recoveryDetails.isNotEmpty()) {
                var detailsOpen by remember(card.id) { mutableStateOf(false) }
                ChiefButton({ detailsOpen = !detailsOpen }, ButtonKind.QUIET, true) {
                    ButtonText("Details")
                }
                if (detailsOpen) {
                    for (line in card.recoveryDetails) ChiefText(line, ChiefType.small, cr.textSecondary)
                }
            }
            chat.cardResults[card.id]?.let { ChatNote(it, NoteTone.INFO) }
            chat.cardNotes[card.id]?.let { ChatNote(it, NoteTone.BAD) }
            // Errors from the credential screen and from consent start show last, below the
            // model's own notes.
            launchError?.let { ChatNote(it, NoteTone.BAD) }
            consentError?.let { ChatNote(it, NoteTone.BAD) }
        }

        // Compact actions sit just under the body with no bottom padding. Full cards pad the
        // bottom instead.
        val actionModifier = if (compact) {
            Modifier.fillMaxWidth().padding(start = Tokens.Space.s4, top = Tokens.Space.s1, end = Tokens.Space.s4)
        } else {
            Modifier.fillMaxWidth().padding(start = Tokens.Space.s4, end = Tokens.Space.s4, bottom = Tokens.Space.s4)
        }
        // The action area is one if/else chain, and the first true condition wins. A setup outcome
        // outranks a local answer, which outranks closed, recovery, consent, and so on, so
        // reordering the branches changes what a card offers.
        val setup = card.setupOutcome
        if (setup != null) {
            Column(actionModifier, verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                StatePill(if (setup.failed) "Setup failed" else "Setup complete",
                    if (setup.failed) PillTone.PLAIN else PillTone.OK)
                ChiefText(setup.message, ChiefType.body, cr.text)
                // Following the setup is handed to the model together with the URI handler, on the
                // model's scope.
                ChiefButton({ scope.launch { chat.followSetup(setup, uriHandler) } }, ButtonKind.SECONDARY) {
                    ButtonText(setup.label)
                }
            }
        } else if (answered != null) {
            FlowRow(
                actionModifier,
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                verticalArrangement = Arrangement.Center,
            ) {
                // The outcome pill takes the OK tone only when the answer allowed the request.
                StatePill(answered.outcome, if (answered.allowed) PillTone.OK else PillTone.PLAIN)
                // The revoke hint appears only for a needs-you card that was allowed with a giving
                // option. The place it names depends on isChief.
                if (card.needsYou && answered.allowed && card.options.any { it.gives }) {
                    ChiefText(
                        if (isChief) "Revoke it any time from Access." else "Revoke it any time from Caps.",
                        ChiefType.small, cr.textSecondary,
                        Modifier.align(Alignment.CenterVertically),
                    )
                }
            }
        } else if (closed) {
            // A closed card offers no actions.
        } else if (card.recovery != null) {
            Row(actionModifier) {
                // Recovery actions other than the four listed render an empty row.
                when (val action = card.recovery) {
                    "check_again", "resume_agent" -> {
                        ChiefButton({ scope.launch { chat.recover(card, action) } },
                            ButtonKind.PRIMARY, enabled = !processing) {
                            ButtonText(if (action == "check_again") "Check again" else "Unpause")
                        }
                    }
                    "reconnect_account", "review_access" -> {
                        // The link is matched on the recovery action's own id. Without a match no
                        // button appears.
                        card.links.firstOrNull { it.id == action }?.let { link ->
                            ChiefButton({
                                scope.launch {
                                    chat.api?.let { api -> uriHandler.openUri(link.address(api.server.origin)) }
                                }
                            }, ButtonKind.PRIMARY) {
                                ButtonText(link.label)
                            }
                        }
                    }
                    else -> {}
                }
            }
        } else if (card.providerConsent) {
            if (card.calendarConsentPath != null) {
                Row(actionModifier) {
                    ChiefButton({
                        // consentBusy is set before the launch, so a second tap is blocked at
                        // once. It is cleared after startConsent returns its error or null.
                        consentBusy = true
                        consentError = null
                        scope.launch {
                            consentError = chat.startConsent(card, uriHandler)
                            consentBusy = false
                        }
                    }, ButtonKind.PRIMARY, enabled = !processing && !consentBusy) {
                        val path = card.calendarConsentPath
                        // The label follows from the path and the title: a path under
                        // /connections/github/access/ reads as a connect, the title "Read calendar
                        // events" as read access, and anything else as enable.
                        ButtonText(
                            if (path != null && path.startsWith("/connections/github/access/")) "Connect GitHub"
                            else if (card.title == "Read calendar events") "Allow Calendar read access"
                            else "Enable Calendar access"
                        )
                    }
                }
            }
        } else if (ownsAction) {
            OwnKindActions(card, chat, processing, actionModifier)
        } else if (card.agentNeeds) {
            Row(actionModifier, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                // Agent-needs cards show only the verbs the card offers. Both buttons are disabled
                // while an answer is in flight.
                if (card.offers("resolved")) {
                    ChiefButton({ scope.launch { chat.act(card, CardAction.RESOLVED) } },
                        ButtonKind.SECONDARY, enabled = !processing) {
                        ButtonText("Resolved")
                    }
                }
                if (card.offers("dismiss")) {
                    ChiefButton({ scope.launch { chat.act(card, CardAction.DISMISS) } },
                        ButtonKind.QUIET, enabled = !processing) {
                        ButtonText("Dismiss")
                    }
                }
            }
        } else if (card.appsOffer) {
            Row(actionModifier, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                // Apps-offer cards show Turn on and Not now only when the card offers each verb.
                if (card.offers("turn_on")) {
                    ChiefButton({ scope.launch { chat.act(card, CardAction.TURN_ON) } },
                        ButtonKind.PRIMARY, enabled = !processing) {
                        ButtonText("Turn on")
                    }
                }
                if (card.offers("not_now")) {
                    ChiefButton({ scope.launch { chat.act(card, CardAction.NOT_NOW) } },
                        ButtonKind.QUIET, enabled = !processing) {
                        ButtonText("Not now")
                    }
                }
            }
        } else if (card.needsYou && isChief && !card.waiting) {
            FlowRow(actionModifier) {
                // A chief card that needs the person but no longer waits shows its state with the
                // first letter capitalised, so a state "granted" shows as "Granted", and
                // "withdrawn" shows as "Closed".
                val state = if (card.state == "withdrawn") "Closed"
                else card.state.replaceFirstChar { it.uppercase(Locale.ROOT) }
                StatePill(state, PillTone.PLAIN)
            }
        } else if (heldOutcome != null &&
            (card.needsYou || card.draftId != null || card.companyInboxReview)) {
            // Held allows take this branch only for needs-you, draft or company-inbox-review
            // cards. Drafts and inbox reviews show the entry's own words and pass 10, where other
            // cards show "Allowed" and pass 8.
            AllowedLine(
                heldOutcome.effectiveAtMs,
                { HeldAllows.undo(card.id) },
                actionModifier,
                if (card.draftId == null && !card.companyInboxReview) "Allowed" else heldOutcome.words,
                if (card.draftId == null && !card.companyInboxReview) 8 else 10,
            )
        } else if (card.needsYou && isChief) {
            Column(actionModifier, verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                var moreOpen by remember(card.id) { mutableStateOf(false) }
                // Clears any earlier error, then asks the model for the grant. The inline note
                // explains the credential-screen path.
                val chooseAccess: (CardOption) -> Unit = { option ->
                    launchError = null
                    scope.launch {
                        // A non-null intent means the grant needs the credential screen; the option
                        // is parked in pendingOption before launching so the result callback can
                        // finish it. With no intent nothing more happens here.
                        val intent = chat.grantAccess(card, option, grantMode, context)
                        if (intent != null) {
                            pendingOption = option
                            try {
                                launcher.launch(intent)
                            } catch (e: android.content.ActivityNotFoundException) {
                                // When no activity can take the intent, the parked option is
                                // dropped, so no later result can finish it.
                                pendingOption = null
                                launchError = "Device authentication is unavailable. Access was not granted."
                            }
                        }
                    }
                }
                val offered = card.offeredOptions
                // The first giving option is the primary button. Every other offered option is
                // secondary, apart from "prepare".
                val primary = offered.firstOrNull { it.gives }
                for (option in offered) {
                    // The "prepare" option draws as a quiet button.
                    if (option.id == "prepare") {
                        ChiefButton({ chooseAccess(option) }, ButtonKind.QUIET, true, enabled = !processing) {
                            ButtonText(option.label)
                        }
                    } else {
                        // A giving option stays disabled unless the card supports the full
                        // authorization review. Options that don't give are enabled whenever
                        // nothing is processing.
                        ChiefButton(
                            { chooseAccess(option) },
                            if (option == primary) ButtonKind.PRIMARY else ButtonKind.SECONDARY,
                            fullWidth = true,
                            enabled = !processing && (!option.gives || card.authorizationReviewSupported),
                        ) {
                            ButtonText(option.label)
                        }
                    }
                }
                // Extra options sit behind a toggle and get the same enable rule as the offered
                // ones.
                val more = card.moreOptions
                if (more.isNotEmpty()) {
                    ChiefButton({ moreOpen = !moreOpen }, ButtonKind.QUIET, true) {
                        ButtonText("More options")
                    }
                    if (moreOpen) {
                        for (option in more) {
                            ChiefButton(
                                { chooseAccess(option) },
                                ButtonKind.SECONDARY,
                                fullWidth = true,
                                enabled = !processing && (!option.gives || card.authorizationReviewSupported),
                            ) {
                                ButtonText(option.label)
                            }
                        }
                    }
                }
                for (link in card.links) {
                    Box(
                        Modifier
                            .heightIn(min = Tokens.Size.target)
                            .clickable(role = Role.Button) {
                                // A link with the id "access" opens the in-app Access place. Every
                                // other link opens against the server's origin.
                                if (link.id == "access") openAccess(null)
                                else chat.api?.let { api -> uriHandler.openUri(link.address(api.server.origin)) }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        ChiefText(link.label, ChiefType.small, cr.accentText)
                    }
                }
                // With no links, a Manage Access link is offered in their place.
                if (card.links.isEmpty()) {
                    Box(
                        Modifier
                            .heightIn(min = Tokens.Size.target)
                            .clickable(role = Role.Button) { openAccess(null) },
                        contentAlignment = Alignment.Center,
                    ) {
                        ChiefText("Manage Access", ChiefType.small, cr.accentText)
                    }
                }
            }
        } else if (card.needsYou) {
            FlowRow(
                actionModifier,
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            ) {
                // Review pages open only when they live on the connected server.
                val projectPage = card.projectReviewPage?.takeIf { page ->
                    val origin = chat.api?.server?.origin
                    // The trailing slash in the check matters. An origin that is only a prefix of
                    // a longer host name fails, because the very next character must be a slash.
                    origin != null && page.startsWith("$origin/")
                }
                if (projectPage != null) {
                    ChiefButton({ uriHandler.openUri(projectPage) }, ButtonKind.PRIMARY, enabled = !processing) {
                        ButtonText("Review project")
                    }
                }
                card.links.firstOrNull { it.id == "connect" }?.let { link ->
                    ChiefButton({
                        chat.api?.let { api -> uriHandler.openUri(link.address(api.server.origin)) }
                    }, ButtonKind.PRIMARY, enabled = !processing) {
                        ButtonText(link.label)
                    }
                }
                // With several giving options, the first is primary and the rest secondary. With
                // exactly one it is primary, and with none no grant button appears.
                val gives = card.options.filter { it.gives }
                if (gives.size > 1) {
                    gives.forEachIndexed { index, option ->
                        ChiefButton({ scope.launch { chat.answer(card, option) } },
                            if (index == 0) ButtonKind.PRIMARY else ButtonKind.SECONDARY,
                            enabled = !processing) {
                            ButtonText(option.label)
                        }
                    }
                } else {
                    gives.firstOrNull()?.let { option ->
                        ChiefButton({ scope.launch { chat.answer(card, option) } },
                            ButtonKind.PRIMARY, enabled = !processing) {
                            ButtonText(option.label)
                        }
                    }
                }
                // The test link appears only on cards written as cap drafts.
                if (card.writerKind == "cap_draft") {
                    card.links.firstOrNull { it.id == "test" }?.let { link ->
                        ChiefButton({
                            chat.api?.let { api -> uriHandler.openUri(link.address(api.server.origin)) }
                        }, ButtonKind.SECONDARY, enabled = !processing) {
                            ButtonText(link.label)
                        }
                    }
                }
                val setupPage = card.setupReviewPage?.takeIf { page ->
                    val origin = chat.api?.server?.origin
                    origin != null && page.startsWith("$origin/")
                }
                if (setupPage != null) {
                    // The agent review place gets only the last path segment of the page, so a
                    // page ending "/setup/42" passes "42". The button is primary only when there
                    // is no grant button.
                    ChiefButton({ openAgentReview(setupPage.substringAfterLast('/')) },
                        if (gives.isEmpty()) ButtonKind.PRIMARY else ButtonKind.SECONDARY,
                        enabled = !processing) {
                        ButtonText("Review setup")
                    }
                }
                // Only the first refusing option is shown. After it comes every option that
                // neither gives nor refuses.
                card.options.firstOrNull { it.refuses }?.let { option ->
                    ChiefButton({ scope.launch { chat.answer(card, option) } },
                        ButtonKind.SECONDARY, enabled = !processing) {
                        ButtonText(option.label)
                    }
                }
                for (option in card.options.filter { !it.gives && !it.refuses }) {
                    ChiefButton({ scope.launch { chat.answer(card, option) } },
                        ButtonKind.SECONDARY, enabled = !processing) {
                        ButtonText(option.label)
                    }
                }
                // The "What exactly it does" link appears only when no review page covers the card
                // and the writer kind isn't sign_in or secret. For approvals it toggles the inline
                // review, and otherwise it opens Activity.
                if (card.setupReviewPage == null && card.projectReviewPage == null &&
                    card.writerKind != "sign_in" && card.writerKind != "secret") {
                    Box(
                        Modifier
                            .heightIn(min = Tokens.Size.target)
                            .clickable(role = Role.Button) {
                                if (card.kind == "approval") capReviewOpen = !capReviewOpen
                                else openPlace(Place.ACTIVITY)
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        ChiefText(
                            if (card.kind == "approval" && capReviewOpen) "Hide what it does"
                            else "What exactly it does",
                            ChiefType.small, cr.textSecondary,
                        )
                    }
                }
            }
        } else if (card.draftId != null) {
            FlowRow(actionModifier, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                // Send needs a loaded draft with a version. Until then only Edit and Discard show.
                if (draft?.version != null) {
                    ChiefButton({ scope.launch { chat.sendDraft(card, draft) } },
                        ButtonKind.PRIMARY, enabled = !processing) {
                        ButtonText("Send")
                    }
                }
                // Edit only flips local state. DraftMail then swaps to its editor, which has its
                // own Send.
                ChiefButton({ editing = true }, ButtonKind.SECONDARY, enabled = !processing) {
                    ButtonText("Edit")
                }
                // Discard passes the preview as it stands, which is null when none has loaded yet.
                ChiefButton({ scope.launch { chat.discardDraft(card, draft) } },
                    ButtonKind.QUIET, enabled = !processing) {
                    ButtonText("Discard")
                }
                draft?.gmailLink?.let { link ->
                    Box(
                        Modifier
                            .heightIn(min = Tokens.Size.target)
                            .clickable(role = Role.Button) { uriHandler.openUri(link) },
                        contentAlignment = Alignment.Center,
                    ) {
                        ChiefText("Open in Gmail", ChiefType.small, cr.textSecondary)
                    }
                }
            }
        } else if (card.proposal) {
            Row(actionModifier) {
                ChiefButton({ openPlace(Place.ACTIVITY) }, ButtonKind.SECONDARY) {
                    ButtonText("Open")
                }
            }
        } else if (inRowReplies) {
            // The chosen reply's text goes in the timeout-label slot, and processing goes in
            // singleWord, which disables the reply buttons. Answers are matched by label, so two
            // replies with the same label both resolve to the first.
            QuestionRow(
                card, chat, replies.map { it.label },
                replies.firstOrNull { it.id == pickedId }?.let { "Chosen: ${it.label}" } ?: "",
                processing,
                { label -> replies.firstOrNull { it.label == label }?.let(answerWith) },
                { typing = it.isFocused },
                actionModifier,
            )
        } else {
            // The last branch hands onDismiss to ItemRow as its reply callback.
            ItemRow(card, chat, processing, onDismiss, actionModifier)
        }

        // The chooser needs both the menu request and the conditions that offered it, so it
        // disappears once the card is answered, closed or given feedback.
        if (notUsefulOpen && showFeedbackMenu) {
            NotUsefulChooser(card, chat, processing,
                Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s2),
                { notUsefulOpen = false })
        }
        if (details != null) {
            // Caller-supplied details start collapsed behind their own toggle for each card.
            var detailsOpen by remember(card.id) { mutableStateOf(false) }
            Column(
                Modifier.fillMaxWidth().padding(Tokens.Space.s4),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
            ) {
                ChiefButton({ detailsOpen = !detailsOpen }, ButtonKind.QUIET, true) {
                    ButtonText("Details")
                }
                if (detailsOpen) details()
            }
        }
        // Compact cards don't get this row. A plain card can still reach ItemRow at the end of the
        // action chain, which receives onDismiss as its reply.
        if (!compact && onDismiss != null) {
            Row(Modifier.fillMaxWidth().padding(start = Tokens.Space.s4, end = Tokens.Space.s4, bottom = Tokens.Space.s2)) {
                ChiefButton(onDismiss, ButtonKind.QUIET, true, enabled = !processing) {
                    ButtonText("Dismiss")
                }
            }
        }
        // Feedback words show only when the card has a feedback row.
        card.feedback?.takeIf { card.feedbackRow }?.let { feedback ->
            ChiefText(feedback.words, ChiefType.small, cr.textMuted,
                Modifier.padding(
                    start = Tokens.Space.s4,
                    top = Tokens.Space.s1,
                    end = Tokens.Space.s4,
                    bottom = Tokens.Space.s2,
                ))
        }
        // Compact cards have no bottom padding elsewhere, so this spacer closes the card.
        if (compact) Spacer(Modifier.height(6.dp))
    }
}

/** Action cards start compact: one title line and up to three body lines, with a
 *  `More` toggle that grows the card to its full detail. The toggle only appears
 *  when there is something more to see. */
@Composable
fun CompactBody(
    card: Card,
    expanded: Boolean,
    onToggle: () -> Unit,
    trail: @Composable () -> Unit,
) {
    val colors = Chief.colors
    // Set from the title's overflow report and keyed on card.id.
    val explanation = remember(card.id) { mutableStateOf(false) }
    // Set from the body's overflow report and keyed on card.id.
    val overflows = remember(card.id) { mutableStateOf(false) }
    // A blank body counts as none and draws no text.
    val body = card.body?.ifBlank { null }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.S4),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        ChiefText(
            card.title,
            ChiefType.heading.at(17f),
            colors.text,
            maxLines = if (expanded) Int.MAX_VALUE else 1,
            onOverflow = { explanation.value = it },
        )
        if (body != null) ChiefText(
            body,
            ChiefType.body.at(15f),
            colors.text,
            maxLines = if (expanded) Int.MAX_VALUE else 3,
            onOverflow = { overflows.value = it },
        )
        // The toggle shows while the card is expanded, or when the title or the body reported
        // overflow. It stays visible once expanded, so the card can collapse again.
        if (expanded || explanation.value || overflows.value) {
            Box(
                Modifier.heightIn(min = Tokens.Size.Target)
                    .clickable(role = Role.Button, onClick = onToggle),
                contentAlignment = Alignment.CenterStart,
            ) {
                ChiefText(
                    if (expanded) "Less" else "More",
                    ChiefType.small,
                    colors.accentText,
                )
            }
        }
        // The fact lines and the trailing slot always follow, whether the card is expanded or not.
        CardFactLines(card)
        trail()
    }
}

/**
 * Draws a card's small fact lines: its source, its due date and its sender, each only when
 * present.
 */
@Composable
fun CardFactLines(card: Card) {
    val c = Chief.colors
    val uriHandler = LocalUriHandler.current
    val about = card.about
    val sender = card.sender?.line
    // Returns before any layout when there is no source, due date or sender line, so the card gets
    // no empty column.
    if (about == null && card.dueAt == null && sender == null) return
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.S1), horizontalAlignment = Alignment.Start) {
        // "About" is the quiet source line: what this card was pulled from. When it
        // carries a Gmail link, tapping it opens that link.
        if (about != null) {
            val gmailUrl = about.gmailUrl
            // A source with no words of its own reads as the Gmail link.
            val words = about.words ?: "Open in Gmail"
            val link = if (gmailUrl != null) {
                // The open lambda is remembered on the handler and the URL, so the clickable gets
                // the same instance across recompositions.
                val open = remember(uriHandler, gmailUrl) { { uriHandler.openUri(gmailUrl) } }
                Modifier.clickable(role = Role.Button, onClick = open)
            } else Modifier
            ChiefText(
                words,
                ChiefType.small,
                if (gmailUrl != null) c.accentText else c.textSecondary,
                link,
            )
        }
        // The due instant is worded by CardWords.due.
        card.dueAt?.let { ChiefText(CardWords.due(it), ChiefType.small, c.textSecondary) }
        if (sender != null) ChiefText(sender, ChiefType.small, c.textMuted)
    }
}

/**
 * Adds the id to answering before the call, so this card's buttons disable while runAnyway runs.
 */
private suspend fun itemRowRunAnyway(model: ChatModel, card: Card) {
    model.answering = model.answering + card.id
    runAnyway(model, card)
}

/**
 * Adds the id to answering before acting, so the Done and other buttons disable while the action
 * runs.
 */
private suspend fun itemRowDone(model: ChatModel, card: Card) {
    model.answering = model.answering + card.id
    model.act(card, CardAction.DONE)
}

/**
 * A row of generic buttons for cards with no richer action block: Open Projects, Open the Space,
 * Run anyway, Done and Reply, each behind its own condition.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ItemRow(card: Card, model: ChatModel, busy: Boolean, reply: (() -> Unit)?, modifier: Modifier) {
    val scope = model.scope
    val openPlace = LocalOpenPlace.current
    val openProjects = LocalOpenProjects.current
    val projects = card.projectSuggestion
    val drift = card.filingDrift
    // Run anyway shows only for held_wake cards that offer run_anyway.
    val runs = card.kind == "held_wake" && card.offers("run_anyway")
    // "Done" shows for project suggestions, or for plain cards that offer it.
    val done = projects || (!drift && card.kind != "held_wake" && card.offers("done"))
    // With nothing to show, no FlowRow is laid out, so the card gets no empty action row.
    if (!projects && !drift && !runs && !done && reply == null) {
        return
    }
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        if (projects) {
            CardRowButton(
                "Open Projects",
                ButtonKind.PRIMARY,
                onClick = { openProjects() },
            )
        }
        if (drift) {
            // Selects the drift space in the model before navigating, so Spaces opens on it. A
            // null space only navigates.
            CardRowButton(
                "Open the Space",
                ButtonKind.PRIMARY,
                onClick = {
                    card.filingDriftSpace?.let { model.spaces.choose(it) }
                    openPlace(Place.SPACES)
                },
            )
        }
        if (runs) {
            CardRowButton(
                "Run anyway",
                ButtonKind.SECONDARY,
                enabled = !busy,
                onClick = { scope.launch { itemRowRunAnyway(model, card) } },
            )
        }
        if (done) {
            CardRowButton(
                "Done",
                ButtonKind.SECONDARY,
                enabled = !busy,
                onClick = { scope.launch { itemRowDone(model, card) } },
            )
        }
        if (reply != null) {
            CardRowButton(
                "Reply",
                ButtonKind.QUIET,
                enabled = !busy,
                onClick = reply,
            )
        }
    }
}

/**
 * The one-line explanation under a card that closed without a local answer.
 */
@Composable
fun ClosedLine(card: Card, model: ChatModel) {
    val c = Chief.colors
    val scope = model.scope
    // A card cleared automatically gets an Undo. Any other closed card shows CardClosed's words
    // only.
    val cleared = card.closure?.cleared
    if (cleared != null) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            val what = "Cleared by Chief: ${cleared.words}"
            ChiefText(
                text = what,
                style = ChiefType.small,
                color = c.textSecondary,
                modifier = Modifier.weight(1f),
            )
            // The click lambda is remembered on its inputs. Undo is disabled while the id is in
            // answering, and closedLineClearedAction keeps it there during bringBack.
            ChiefButton(
                onClick = remember(scope, model, card, cleared) {
                    { closedLineClearedAction(scope, model, card, cleared) }
                },
                kind = ButtonKind.QUIET,
                compact = true,
                enabled = card.id !in model.answering,
            ) {
                ChiefText(
                    text = "Undo",
                    style = ChiefType.small,
                    color = Chief.colors.textSecondary,
                )
            }
        }
    } else {
        val words = CardClosed.words(card)
        // The same words are set as the content description.
        ChiefText(
            text = words,
            style = ChiefType.small,
            color = c.textSecondary,
            modifier = Modifier.semantics { contentDescription = words },
        )
    }
}

private fun closedLineClearedAction(
    scope: CoroutineScope,
    model: ChatModel,
    card: Card,
    cleared: CardCleared,
) {
    // Undo brings the card the Chief cleared back to the person.
    scope.launch {
        // Marks the card busy before bringing it back. The finally removes the id even if
        // bringBack throws or the coroutine is cancelled, so the Undo button is enabled again
        // afterwards.
        model.answering = model.answering + card.id
        try {
            model.bringBack(card, cleared)
        } finally {
            model.answering = model.answering - card.id
        }
    }
}

/**
 * Actions for a lesson card: accept, edit the proposed line, or decline, each shown only when the
 * lesson offers that verb.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LessonActions(card: Card, lesson: CardLesson, model: ChatModel, busy: Boolean, modifier: Modifier) {
    val scope = model.scope
    val t = Chief.colors

    // The prescription is editable: Edit opens the line field and Save commits the rewritten
    // line. The remember blocks key on card.id, so the state resets only when another card is shown.
    var editing by remember(card.id) { mutableStateOf(false) }
    // Every value passes through lesson.editable, the seed and each keystroke alike.
    var line by remember(card.id) { mutableStateOf(lesson.editable(lesson.line)) }

    if (editing) {
        Column(modifier, verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            horizontalAlignment = Alignment.Start) {
            ChiefField(
                line,
                { line = lesson.editable(it) },
                placeholder = "Your line for all your agents",
                modifier = Modifier.fillMaxWidth(),
                label = "Your line for all your agents",
            )
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                // Save sends the edited line through editLesson. It is enabled only for a
                // non-blank line while nothing is busy.
                ChiefButton({ scope.launch { editLesson(model, card, line) } }, ButtonKind.PRIMARY,
                    enabled = line.isNotBlank() && !busy) {
                    Icon(Icons.Filled.Check, contentDescription = null, tint = Chief.colors.onAccent, modifier = Modifier.size(13.dp))
                    Box(Modifier.width(Tokens.Space.s1))
                    Text("Save", style = ChiefType.label.text)
                }
                // Cancel restores the lesson's own line before leaving edit mode, so reopening
                // starts from it.
                ChiefButton({ line = lesson.editable(lesson.line); editing = false }, ButtonKind.QUIET) {
                    Text("Cancel", style = ChiefType.label.text)
                }
            }
        }
    } else {
        FlowRow(
            modifier,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            // Each verb shows only when the lesson offers it, so a lesson offering none draws an
            // empty row.
            if (lesson.offers("accept")) {
                ChiefButton({ scope.launch { acceptLesson(model, card) } }, ButtonKind.PRIMARY, enabled = !busy) {
                    Icon(Icons.Filled.Check, contentDescription = null, tint = Chief.colors.onAccent, modifier = Modifier.size(13.dp))
                    Box(Modifier.width(Tokens.Space.s1))
                    Text("Yes, do this", style = ChiefType.label.text)
                }
            }
            if (lesson.offers("edit")) {
                // Edit re-seeds the line from the lesson before opening the field, dropping any
                // earlier unsaved text.
                ChiefButton({ line = lesson.editable(lesson.line); editing = true }, ButtonKind.SECONDARY, enabled = !busy) {
                    Icon(Icons.Filled.Edit, contentDescription = null, tint = Chief.colors.text, modifier = Modifier.size(13.dp))
                    Box(Modifier.width(Tokens.Space.s1))
                    Text("Edit", style = ChiefType.label.text)
                }
            }
            if (lesson.offers("no")) {
                ChiefButton({ scope.launch { declineLesson(model, card) } }, ButtonKind.QUIET, enabled = !busy) {
                    Text("No, not now", style = ChiefType.label.text)
                }
            }
        }
    }
}

/** The actions of a kind that brings its own; disabled while [busy]. */
@Composable
fun OwnKindActions(card: Card, model: ChatModel, busy: Boolean, modifier: Modifier) {
    // pre states that callers send only owned kinds here. A card with neither a lesson nor a
    // quieter draws nothing.
    pre(CardKinds.owns(card)) { "a kind with actions of its own" }
    val lesson = card.lesson
    val quieter = card.quieter
    if (lesson != null) {
        LessonActions(card, lesson, model, busy, modifier)
    } else if (quieter != null) {
        QuieterActions(card, quieter, model, busy, modifier)
    }
}

/**
 * Each gap row: a coloured vertical rule (2dp), the grant in bold, the words in body text,
 * and the link label with the machine it is on, if any.
 */
@Composable
fun NeedsGaps(card: Card) {
  // pre states that only agent-needs cards reach this view.
  pre(card.agentNeeds) { "NeedsCard with no AgentNeeds denormalization" }
  val c = Chief.colors
  Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
    for (gap in card.gaps) {
      Row(
        Modifier
          .height(IntrinsicSize.Min) // rule stretches to the row's height
          .semantics(mergeDescendants = true) { } // the row reads as one node
        ,
        verticalAlignment = Alignment.Top,
      ) {
        // The coloured vertical rule.
        Box(Modifier.width(2.dp).fillMaxHeight().background(c.lineStrong))
        Column(Modifier.padding(start = Space.s3), verticalArrangement = Arrangement.spacedBy(Space.s1)) {
          // The grant gets a trailing full stop, so a grant "Read mail" shows as "Read mail.".
          gap.grant?.let { ChiefText("$it.", ChiefType.uiStrong, c.text) } // "grant." wording
          ChiefText(gap.words, ChiefType.body, c.text) // literal words
          // The machine, when present, is added after the link label, so label "Install" with
          // machine "laptop" reads "Install on laptop".
          gap.link?.let { link ->
            ChiefText("${link.label}${gap.machine?.let { m -> " on $m" } ?: ""}", ChiefType.small, c.textSecondary)
          }
        }
      }
    }
  }
}

/**
 * An inline form for not-useful feedback: pick one reason, optionally add a note, then send or
 * cancel.
 */
@Composable
internal fun NotUsefulChooser(
    card: Card,
    model: ChatModel,
    busy: Boolean,
    modifier: Modifier,
    onCancel: () -> Unit,
) {
    val colors = Chief.colors
    val scope = model.scope
    // The reason stays null until a chip is picked. It and the note reset only when another card
    // is shown or Cancel clears them.
    var reason by remember(card.id) { mutableStateOf<NotUsefulReason?>(null) }
    var note by remember(card.id) { mutableStateOf("") }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        ChiefText("Not useful", ChiefType.small, colors.textSecondary)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            // One chip per NotUsefulReason, in enum order. The picked chip is primary and is
            // marked selected for accessibility.
            NotUsefulReason.entries.forEach { r ->
                val selected = reason == r
                ChiefButton(
                    onClick = { reason = r },
                    kind = if (selected) ButtonKind.PRIMARY else ButtonKind.SECONDARY,
                    true,
                    enabled = !busy,
                    modifier = Modifier.semantics { this.selected = selected },
                ) { ChiefText(r.label, ChiefType.small) }
            }
        }
        ChiefField(
            value = note, onValueChange = { note = it },
            placeholder = "Anything to add? (optional)",
            modifier = Modifier.fillMaxWidth(),
            false,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.Top,
        ) {
            // Send is enabled only once a reason is picked, which is what makes the non-null
            // assertion on reason hold.
            ChiefButton(
                onClick = { scope.launch { model.discounted(card, reason!!, note) } },
                kind = ButtonKind.PRIMARY,
                true,
                enabled = reason != null && !busy,
            ) { ChiefText("Send", ChiefType.small) }
            // Cancel hides the form through the caller and clears both the reason and the note.
            ChiefButton(
                onClick = { onCancel(); reason = null; note = "" },
                kind = ButtonKind.QUIET,
                true,
            ) { ChiefText("Cancel", ChiefType.small) }
        }
    }
}

/** A lesson card: a quiet border beside the quoted line, the attribution beneath. */
@Composable
fun OwnKindBody(card: Card) {
    val colors = Chief.colors
    // A card with no lesson draws nothing.
    val lesson = card.lesson ?: return
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        Row(Modifier.height(IntrinsicSize.Min)) {
            Box(
                Modifier.width(2.dp).fillMaxHeight()
                    .background(colors.lineStrong)
            )
            ChiefText(
                lesson.line, ChiefType.quote, colors.textSecondary,
                modifier = Modifier.padding(start = Tokens.Space.s3),
            )
        }
        // The attribution shows only when the lesson names who proposed it.
        lesson.proposedBy?.let { ChiefText(it, ChiefType.small, colors.textMuted) }
    }
}

/**
 * A needs_input card. Its choices show as tap-buttons in a row with the timeout as
 * quiet text; answering opens a small answer entry with Send and Cancel. Reply
 * state is keyed on the card id. Bound to [model].
 */
@Composable
internal fun QuestionRow(
    card: Card,
    model: ChatModel,
    choices: List<String>,
    timeoutLabel: String,
    singleWord: Boolean,
    onReply: (String) -> Unit,
    onFocusChanged: (androidx.compose.ui.focus.FocusState) -> Unit,
    modifier: Modifier,
) {
    val scope = model.scope
    // Whether the answer field is open. It and the text are keyed on card.id.
    var answering by remember(card.id) { mutableStateOf(false) }
    var answer by remember(card.id) { mutableStateOf("") }
    val answerFocus = remember(card.id) { FocusRequester() }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
            // With choices, each one is a quiet one-tap button. Without choices, a Reply button
            // opens the answer field.
            if (choices.isNotEmpty()) {
                // The choices as one-tap buttons.
                for (choice in choices) {
                    CardRowButton(
                        label = choice,
                        kind = ButtonKind.QUIET,
                        selected = false,
                        enabled = !singleWord,
                        onClick = { onReply(choice) },
                    )
                }
            } else {
                CardRowButton(label = "Reply", kind = ButtonKind.SECONDARY, enabled = !singleWord) { answering = true }
            }
            // The quiet text sits in the same flow row as the buttons and draws nothing when
            // empty.
            CardQuietText(timeoutLabel)
        }
        if (answering) {
            // Focuses the field each time it appears. The effect leaves the composition when
            // answering turns false, so reopening fires it again.
            LaunchedEffect(card.id) { answerFocus.requestFocus() }
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalAlignment = Alignment.CenterVertically) {
                ChiefField(
                    value = answer,
                    onValueChange = { answer = it },
                    placeholder = "Your answer",
                    modifier = Modifier.weight(1f).focusRequester(answerFocus).onFocusChanged(onFocusChanged),
                )
                CardRowButton(
                    label = "Send",
                    kind = ButtonKind.PRIMARY,
                    enabled = answer.isNotBlank() && !singleWord,
                ) {
                    // The trimmed answer is captured before the field is cleared, so the launched
                    // reply sends what was typed. The field stays open for another answer.
                    val a = answer.trim()
                    answer = ""
                    scope.launch { model.replyToCard(card, a) }
                }
                // Cancel closes the field, clears the text, and reports focus lost, so the
                // caller's typing flag stops blocking number keys.
                CardRowButton(label = "Cancel", kind = ButtonKind.QUIET) {
                    answering = false
                    answer = ""
                    // the field is leaving the tree; report it as unfocused
                    onFocusChanged(object : FocusState {
                        override val isFocused = false
                        override val hasFocus = false
                        override val isCaptured = false
                    })
                }
            }
        }
    }
}

/* ---------- the quiet: offers, never imposes ----------------------------- */

/**
 * Quieter and keep actions for a card. A card that does not offer a verb shows no
 * control for it; the buttons are disabled while [onStage]. Bound to [model].
 */
@Composable
internal fun QuieterActions(card: Card, quieter: CardQuieter, model: ChatModel, onStage: Boolean, modifier: Modifier) {
    val scope = model.scope
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalAlignment = Alignment.Top) {
        // Quieter and Keep each show only when the quieter offers the verb, and both are disabled
        // while onStage is true.
        if (quieter.offers("quieter")) {
            ChiefButton(
                onClick = { scope.launch { model.quieterCard(card) } },
                kind = ButtonKind.PRIMARY,
                enabled = !onStage,
            ) { Text("Quieter") }
        }
        if (quieter.offers("keep")) {
            ChiefButton(
                onClick = { scope.launch { model.keepCard(card) } },
                kind = ButtonKind.QUIET,
                enabled = !onStage,
            ) { Text("Keep") }
        }
    }
}

/** A quiet note beside a card's choices, such as when it times out; nothing when it is empty. */
@Composable
private fun CardQuietText(words: String) {
    if (words.isNotEmpty()) ChiefText(words, ChiefType.small, Chief.colors.textMuted)
}

/**
 * Shows a setup card's quoted reason, its effect and its presented sections, with changed sections
 * first and unchanged ones behind a toggle.
 */
@Composable
fun SetupPresented(card: Card) {
    val colors = Chief.colors
    // Changed and decision-bearing sections always show; the rest sit
    // behind the "Unchanged" toggle.
    val showAll = remember(card.id) { mutableStateOf(false) }
    // A section counts as changed when its state is "changed" or it bears a decision.
    val changed = card.presented.filter { it.state == "changed" || it.decisionBearing }
    // Unchanged sections are matched by part, not by identity. For example, parts [a, b, c] with
    // only b changed give changed [b] and unchanged [a, c].
    val unchanged = card.presented.filterNot { s -> changed.any { it.part == s.part } }
    // Changed sections always lead, and unchanged ones are appended only when expanded. So [a, b,
    // c] with b changed shows as b, a, c, not in the card's own order.
    val sections: List<PresentedSection> = changed + if (showAll.value) unchanged else emptyList()
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        // Quoted reason with a vertical rule on its left.
        card.setupWhy?.takeIf { it.isNotBlank() }?.let { why ->
            Row(Modifier.height(IntrinsicSize.Min)) {
                Box(
                    Modifier
                        .width(2.dp)
                        .fillMaxHeight()
                        .background(colors.lineStrong)
                )
                ChiefText(
                    why, ChiefType.quote, colors.textSecondary,
                    modifier = Modifier.padding(start = Tokens.Space.s3)
                )
            }
        }
        card.setupEffect?.let { effect ->
            ChiefText(effect, ChiefType.body, colors.text)
        }
        sections.forEach { s ->
            // When expanded, the collapse toggle sits above the first unchanged section.
            if (showAll.value && unchanged.isNotEmpty() && s.part == unchanged.first().part) {
                ChiefButton(
                    { showAll.value = false },
                    ButtonKind.QUIET,
                    true
                ) { ButtonText("Unchanged (${unchanged.size})") }
            }
            Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
                ChiefText(s.title, ChiefType.uiStrong, colors.text)
                // The "Now:" line appears only when the section has a before value.
                s.before?.let { ChiefText("Now: $it", ChiefType.small, colors.textMuted) }
                // Each line of the after text draws as its own paragraph.
                s.after.split("\n").forEach { ChiefText(it, ChiefType.body, colors.text) }
            }
        }
        // While collapsed, the toggle sits after the changed sections and shows the count, for
        // example "Unchanged (2)".
        if (unchanged.isNotEmpty() && !showAll.value) {
            ChiefButton(
                { showAll.value = true },
                ButtonKind.QUIET,
                true
            ) { ButtonText("Unchanged (${unchanged.size})") }
        }
    }
}
