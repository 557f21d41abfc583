/*
 * Builds the open conversation's "what needs you" surface and its entry points. chatWaiting
 * collects waiting cards, work and mirrored rows, and chatAttention turns those rows, open
 * questions, failures and notices into ChatAttention rows ordered by kind. ChatAttentionStrip adds
 * caller rows, draws a summary strip, and shows a bottom sheet of AttentionRow entries while
 * thread.attentionOpen is true. The strip opens that flag when unseen waiting rows appear and
 * clears it when the list empties, and the sheet's close callback clears it too. The bell and chip
 * summarize the same kind of list through attentionWords and attentionChipWords and hand control
 * to their open callback.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import androidx.compose.runtime.MutableState
import ai.selrira.chief.client.places.WaitingQuestion
import ai.selrira.chief.client.places.WorkAnswer
import ai.selrira.chief.client.places.WorkLineState
import ai.selrira.chief.client.places.WorkLines
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.collaboration.UnderWayWords
import ai.selrira.chief.places.stream.StreamWords
import ai.selrira.chief.shell.ConversationLink
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.CountBadge
import ai.selrira.chief.theme.CountTone
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

/** A More menu offering the card's snooze and dismiss actions. */
@Composable
internal fun NeedsInputMore(chat: ChatModel, card: Card) {
    // With neither action offered, nothing is drawn, so a card row never shows a More button that
    // opens an empty menu.
    if (!card.offers("snooze") && !card.offers("dismiss")) return
    val scope = rememberCoroutineScope()
    // Keyed on the card id, so when this slot shows a different card the menu starts closed
    // instead of keeping the previous card's open state.
    var open by remember(card.id) { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        Box(
            Modifier
                .size(TOUCH)
                .clickable(role = Role.Button) { open = true }
                .semantics { contentDescription = "More for ${card.title}" },
            contentAlignment = Alignment.Center,
        ) { ChiefIconView(ChiefIcon.MORE, Chief.colors.textSecondary, Tokens.Size.iconSmall) }
        // Each item closes the menu before launching its request, so the menu is gone while the
        // suspending call runs in the composition's coroutine scope.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            if (card.offers("snooze")) {
                // Shown only when the card offers "snooze"; it hands chat.later a one-card list,
                // the same call the sheet's Later button makes for all snoozable cards.
                DropdownMenuItem(
                    text = { ChiefText("Later", ChiefType.ui, Chief.colors.text) },
                    onClick = { open = false; scope.launch { chat.later(listOf(card)) } },
                )
            }
            // Shown only when the card offers "dismiss"; the work goes through dismissCard rather
            // than a direct model call.
            if (card.offers("dismiss")) {
                DropdownMenuItem(
                    text = { ChiefText("Dismiss", ChiefType.ui, Chief.colors.text) },
                    onClick = { open = false; scope.launch { dismissCard(chat, card) } },
                )
            }
        }
    }
}

/**
 * Draws one sheet entry: a tinted icon disc, the title and optional detail, up to two buttons, and
 * the card's More menu when the row carries a card. The primary button runs the row's action and
 * then open, which the sheet passes as its close callback, so acting on a row also dismisses the
 * sheet.
 */
@Composable
internal fun AttentionRow(model: ChatModel, item: ChatAttention, open: () -> Unit) {
    val c = Chief.colors
    val (icon, tint) = attentionIcon(item.kind)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = Tokens.Space.s3),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only PROBLEM rows get the danger-soft disc; every other kind sits on the subtle
        // background, and the icon and tint come from attentionIcon.
        Box(
            Modifier
                .size(36.dp)
                .background(
                    if (item.kind == ChatAttention.Kind.PROBLEM) c.dangerSoft else c.subtle,
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) { ChiefIconView(icon, tint, Tokens.Size.iconSmall) }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Notes carry their whole notice text in the title (see chatAttention), so they may
            // run to six lines; other kinds are capped at three.
            ChiefText(
                item.title,
                ChiefType.uiStrong.at(15f),
                c.text,
                maxLines = if (item.kind == ChatAttention.Kind.NOTE) 6 else 3,
            )
            // The detail line is optional and capped at four lines; rows built without a detail
            // show only the title.
            item.detail?.let { ChiefText(it, ChiefType.small.at(13f), c.textSecondary, maxLines = 4) }
        }
        // No action means no primary button, for example a refused message that is already being
        // retried. Button weight follows kind: NEEDS rows are primary, rows that only dismiss are
        // quiet, and all others are secondary.
        item.action?.let { action ->
            ChiefButton(
                onClick = { action(); open() },
                kind = if (item.kind == ChatAttention.Kind.NEEDS) {
                    ButtonKind.PRIMARY
                } else if (item.dismisses) {
                    ButtonKind.QUIET
                } else {
                    ButtonKind.SECONDARY
                },
                true,
                modifier = Modifier
                    .heightIn(min = TOUCH)
                    .semantics {
                        // Pairs the button title with the row title so a screen reader can tell
                        // identical buttons apart, for example "Retry: Conversation couldn't
                        // refresh".
                        contentDescription = "${item.actionTitle}: ${item.title}"
                    },
            ) { ButtonText(item.actionTitle!!) }
        }
        // The second button calls only second and not open, so the sheet stays up after a question
        // or work item is dismissed. Like the primary button, it needs secondTitle set whenever
        // second is set, or the !! throws.
        item.second?.let { second ->
            ChiefButton(
                onClick = second,
                kind = ButtonKind.QUIET,
                true,
                modifier = Modifier
                    .heightIn(min = TOUCH)
                    .semantics {
                        contentDescription = "${item.secondTitle}: ${item.title}"
                    },
            ) { ButtonText(item.secondTitle!!) }
        }
        // Only rows tied to a card get the More menu, and NeedsInputMore itself draws nothing when
        // the card offers neither snooze nor dismiss.
        item.card?.let { NeedsInputMore(model, it) }
    }
}

/** Header bell that puts the keyboard away and opens what needs the person. */
@Composable
internal fun ChatAttentionBell(items: List<ChatAttention>, open: () -> Unit) {
    // An empty list draws no bell at all, so callers can pass the list without checking it first.
    if (items.isEmpty()) return
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val problem = items.any { it.kind == ChatAttention.Kind.PROBLEM }
    // Any PROBLEM row decides the icon; otherwise the first item's kind does, so the icon depends
    // on the order the caller supplies.
    val kind = if (problem) ChatAttention.Kind.PROBLEM else items.first().kind
    val (icon, tint) = attentionIcon(kind)
    val label = attentionWords(items)
    // The click clears focus, hides the soft keyboard when a controller exists, and only then
    // calls open, matching what the description promises.
    Box(
        Modifier
            .size(TOUCH)
            .clickable(role = Role.Button) { focus.clearFocus(true); keyboard?.hide(); open() }
            .semantics {
                // trimEnd drops a trailing period from the summary so the sentence doesn't end
                // with two, as with a notice title that ends in a full stop.
                contentDescription = "What needs you: ${label.trimEnd('.')}. " +
                    "Puts the keyboard away and shows what needs you here."
            },
        contentAlignment = Alignment.Center,
    ) {
        ChiefIconView(icon, tint, 18.dp)
        // The badge's own semantics are cleared so the count is not announced apart from the box's
        // single description.
        CountBadge(
            count = items.size,
            tone = CountTone.WAITING,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 7.dp, end = 5.dp)
                .clearAndSetSemantics { },
        )
    }
}

/** Compact chip naming what needs the person; opens the list. */
@Composable
internal fun ChatAttentionChip(
    items: List<ChatAttention>,
    modifier: Modifier = Modifier,
    open: () -> Unit,
) {
    // Like the bell, the chip draws nothing for an empty list.
    if (items.isEmpty()) return
    val c = Chief.colors
    val problem = items.any { it.kind == ChatAttention.Kind.PROBLEM }
    // True only when every row is a connection row. Then the chip uses the muted subtle and
    // secondary colours, a PROBLEM row switches it to danger, and otherwise it uses the accent
    // colours.
    val connection = items.all { it.kind == ChatAttention.Kind.CONNECTION }
    val (icon, tint) = attentionIcon(if (problem) ChatAttention.Kind.PROBLEM else items.first().kind)
    // The visible label is the short chip wording, while the spoken description uses the fuller
    // attentionWords summary.
    val label = attentionChipWords(items)
    Box(
        modifier
            .heightIn(min = Tokens.Size.target)
            .clickable(role = Role.Button, onClick = open)
            .semantics {
                contentDescription =
                    "What needs you: ${attentionWords(items).trimEnd('.')}. Opens the list."
            },
        contentAlignment = Alignment.Center,
    ) {
        Row(
            Modifier
                .heightIn(min = 32.dp)
                .background(
                    if (problem) c.dangerSoft else if (connection) c.subtle else c.accentSoft,
                    RoundedCornerShape(Tokens.Radius.pill),
                )
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            ChiefIconView(icon, tint, 14.dp)
            ChiefText(
                label,
                ChiefType.uiStrong.at(13f),
                if (problem) c.danger else if (connection) c.textSecondary else c.accentText,
                maxLines = 1,
            )
        }
    }
}

/** The attention strip and sheet for the open conversation. */
@Composable
internal fun ChatAttentionStrip(
    chat: ChatModel,
    thread: ChatThread,
    more: () -> List<ChatAttention>,
    showRow: Boolean = true,
) {
    // Caller rows from more() are appended and the whole list is re-sorted by kind; sortedBy is
    // stable, so rows of the same kind keep the order chatAttention gave them.
    val items = (
        chatAttention(chat, thread, LocalOpenPlace.current) +
            more()
        ).sortedBy { it.kind }
    // The keys of the waiting rows, not the attention rows, drive the auto-open below, so failures
    // and notices never pop the sheet open by themselves.
    val rows = chatWaiting(chat, thread).map { it.row }
    // Reruns when the thread or its set of waiting row keys changes. It opens the sheet only if
    // chat.unseen reports a new row, then marks the rows seen so the same rows do not reopen it.
    LaunchedEffect(thread.id, rows) {
        if (rows.isNotEmpty()) {
            if (chat.unseen(rows)) thread.attentionOpen = true
            chat.saw(rows)
        }
    }
    // Without this, the early return below would leave attentionOpen set while nothing is drawn,
    // and the sheet would pop open as soon as any row came back.
    LaunchedEffect(items.isEmpty()) {
        if (items.isEmpty()) thread.attentionOpen = false
    }
    if (items.isEmpty()) return
    // The strip row is skipped when the caller hides it or while chatTyping or chatCompact reports
    // true, but an already open sheet still shows.
    if (showRow && !chatTyping(chat) && !chatCompact()) {
        AttentionStripRow(thread, items)
    }
    if (thread.attentionOpen) {
        ChatAttentionSheet(chat, items) { thread.attentionOpen = false }
    }
}

/**
 * Draws a one-line strip with two tap areas. The left part always opens the sheet; the right part
 * either runs a lone row's action directly or also opens the sheet.
 */
@Composable
private fun AttentionStripRow(thread: ChatThread, items: List<ChatAttention>) {
    pre(items.isNotEmpty()) { "something needs the person" }
    val c = Chief.colors
    // A direct action is offered only for exactly one row that has an action, no body and no
    // second button. For example, a lone "Retry" connection row shows "Retry", while a lone
    // question, which has a Dismiss second, shows "Review".
    val sole = items.singleOrNull()
        ?.takeIf { it.action != null && it.body == null && it.second == null }
    val problem = items.any { it.kind == ChatAttention.Kind.PROBLEM }
    val tinted = if (problem) c.dangerSoft else c.accentSoft
    val s = Tokens.Space
    val (icon, tint) = attentionIcon(
        if (problem) ChatAttention.Kind.PROBLEM
        else items.first().kind,
    )
    // Falls back to "Review" when there is no sole row, or when the sole row has an action but no
    // action title.
    val action = sole?.actionTitle ?: "Review"
    return Column(Modifier.fillMaxWidth(), Arrangement.Top, Alignment.Start) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = TOUCH)
                .background(tinted),
            Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                Modifier
                    .weight(1f)
                    .heightIn(min = TOUCH)
                    .clickable(role = Role.Button) { thread.attentionOpen = true }
                    .semantics {
                        contentDescription =
                            "What needs you: ${attentionWords(items).trimEnd('.')}. Opens the list."
                    }
                    .padding(start = s.s4, end = s.s2),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                ChiefIconView(icon, tint, Tokens.Size.iconSmall)
                ChiefText(
                    attentionWords(items),
                    ChiefType.ui.at(14f),
                    c.text,
                    Modifier.weight(1f),
                    maxLines = 1,
                )
            }
            Row(
                Modifier
                    .heightIn(min = TOUCH)
                    .clickable(role = Role.Button) {
                        // With a sole row its action runs and the sheet stays closed; otherwise
                        // the tap opens the sheet like the left side does.
                        sole?.action?.invoke() ?: run { thread.attentionOpen = true }
                    }
                    .semantics {
                        contentDescription = sole?.let {
                            "${it.actionTitle}: ${it.title}"
                        } ?: "Review what needs you"
                    }
                    .padding(start = s.s2, end = s.s4),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                ChiefText(action, ChiefType.uiStrong.at(14f), c.accentText)
                if (sole == null) {
                    ChiefIconView(ChiefIcon.CHEVRON, c.accentText, 12.dp)
                }
            }
        }
        // A hairline under the strip separates it from the messages below.
        Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(c.line))
    }
}

/**
 * The modal sheet skips its half-expanded state, lists every row with its optional body, and
 * offers one Later button for all cards that can be snoozed.
 */
@Composable
private fun ChatAttentionSheet(chat: ChatModel, items: List<ChatAttention>, close: () -> Unit) {
    val c = Chief.colors
    val scope = rememberCoroutineScope()
    // Set before the request launches and cleared by putAway when it ends, so Later stays disabled
    // while the request is in flight.
    val putting = remember { mutableStateOf(false) }
    // Only rows tied to a card are considered, and of those only cards offering "snooze", so the
    // Later button appears only when at least one such card is listed.
    val waits = items.mapNotNull { it.card }
        .filter { it.offers("snooze") }
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.surface,
    ) {
        val s = Tokens.Space
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = s.s4)
                .padding(bottom = s.s6),
            verticalArrangement = Arrangement.spacedBy(s.s1),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                ChiefText(
                    "What needs you",
                    ChiefType.heading.at(21f),
                    c.text,
                    Modifier
                        .weight(1f)
                        .semantics { heading() },
                )
                // The button's spoken label promises three hours, but the length of the put-away
                // is decided inside chat.later.
                if (waits.isNotEmpty()) {
                    ChiefButton(
                        onClick = {
                            putting.value = true
                            scope.launch { putAway(chat, waits, putting) }
                        },
                        kind = ButtonKind.QUIET,
                        true,
                        enabled = !putting.value,
                        modifier = Modifier
                            .heightIn(min = TOUCH)
                            .semantics { contentDescription = "Later: put away for three hours" },
                    ) { ButtonText("Later") }
                }
            }
            // A row's body, when present, is drawn under it, and hairlines go between rows but not
            // after the last one.
            items.forEachIndexed { index, item ->
                AttentionRow(chat, item, close)
                item.body?.let {
                    Box(Modifier.padding(bottom = s.s3)) { it() }
                }
                if (index < items.size - 1) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(Tokens.Border.hairline)
                            .background(c.line),
                    )
                }
            }
        }
    }
}

/**
 * Lists the thread's waiting items as rows with unique keys: cards that wait on a decision and
 * have no local answer, work on shared pages that waits on this user, and mirrored rows from
 * ChatMirror. A row's key places it in the message list, and its target is where review scrolls.
 */
internal fun chatWaiting(chat: ChatModel, thread: ChatThread): List<ChatWaiting> {
    val anchored = chat.cards(thread.id)
        .filter { it.waiting && it.needsDecision && chat.answered[it.id] == null }
        .map { card ->
            val warning = thread.page?.messages
                ?.firstOrNull { it.operationalAlert?.subject == card.id ||
                    (card.recovery != null && card.messageId == it.id) }
            // A run summary listing the card only moves the review target, not the row.
            val summary = if (warning == null) {
                // Example: card 7 has no alert message but is listed in the run summary of message
                // 42, so its row key is "c-7" and its review target is "m-42".
                thread.page?.messages
                    ?.firstOrNull { it.runSummary?.cardIds?.contains(card.id) == true }
            } else {
                null
            }
            // A card anchors to the message holding its operational alert, or to its own message
            // when it is a recovery card; otherwise it gets its own "c-" key. The "m-", "c-" and
            // "w-" prefixes keep these sources apart.
            val row = warning?.let { "m-${it.id}" } ?: "c-${card.id}"
            ChatWaiting(
                row = row,
                title = card.title,
                card = card,
                target = summary?.let { "m-${it.id}" } ?: row,
            )
        }
    // Stays null when there is no api, and WorkLines then works out the line state without a
    // clock.
    val now = chat.api?.progressClock?.now()
    // Work rows are read only from shared pages; any other page contributes none.
    val workRows = thread.page
        ?.takeIf { it.shared }
        ?.work
        .orEmpty()
        .mapNotNull { work ->
            val coveredByCard = work.sourceMessageId != null &&
                anchored.any {
                    // A work item is skipped when a card from "chief" already authorizes that same
                    // work from the same source message, so one request does not show twice.
                    val card = it.card ?: return@any false
                    card.source == "chief" &&
                        card.authorizationSourceMessageId == work.sourceMessageId &&
                        card.authorizationWorkId == work.id
                }
            // Only work owned by the viewing user can produce a row.
            if (work.ownerId != chat.me || coveredByCard) return@mapNotNull null
            val line = WorkLines.of(
                work = work,
                viewerId = chat.me,
                now = now,
            )
            // Work must both be waiting on this user and expect its answer as a card; any other
            // state or answer kind gives no row.
            if (line.state != WorkLineState.WAITING_ON_YOU ||
                line.answer !is WorkAnswer.Card
            ) {
                return@mapNotNull null
            }
            ChatWaiting(
                row = "w-${work.id}",
                title = "Work on ${work.deviceLabel ?: "the selected computer"} needs input",
                work = work,
                detail = line.question,
            )
        }
    val answered = anchored + workRows
    // Mirrored rows are added last, after the card and work rows.
    val rows = answered + ChatMirror.waiting(ChatMirror.groups(chat, thread))
    // Every row key must be unique, since keys drive both the auto-open effect and the list
    // position.
    check(ContractKind.POSTCONDITION, rows.map { it.row }.toSet().size == rows.size) {
        "each once"
    }
    return rows
}

/**
 * Maps each attention kind to its icon and theme tint; the when covers all four kinds, so adding a
 * kind forces a choice here.
 */
@Composable
internal fun attentionIcon(kind: ChatAttention.Kind): Pair<ChiefIcon, Color> {
    val c = Chief.colors
    return when (kind) {
        ChatAttention.Kind.NEEDS -> ChiefIcon.BELL to c.accentText
        ChatAttention.Kind.CONNECTION -> ChiefIcon.REFRESH to c.warning
        ChatAttention.Kind.PROBLEM -> ChiefIcon.ALERT to c.danger
        ChatAttention.Kind.NOTE -> ChiefIcon.INFO to c.textSecondary
    }
}

/**
 * Counts rows that are not connection rows. For example, two NEEDS rows and one connection row
 * give "2 for you", while a list made only of connection rows shows the first row's title instead.
 */
internal fun attentionChipWords(items: List<ChatAttention>): String {
    pre(items.isNotEmpty()) { "something needs the person" }
    val actionable = items.count { it.kind != ChatAttention.Kind.CONNECTION }
    val label = if (actionable == 0) items.first().title else "$actionable for you"
    check(ContractKind.POSTCONDITION, label.isNotEmpty()) { "words" }
    return label
}

/**
 * Builds the attention rows by appending them in a fixed order: waiting items and questions, other
 * conversations, an open sent edit, connection errors, problems and notices. The closing check
 * requires unique keys and kinds that never decrease along the list, so any new row must be added
 * in its kind's place.
 */
internal fun chatAttention(
    chat: ChatModel,
    thread: ChatThread,
    openPlace: (Place) -> Unit,
): List<ChatAttention> {
    val model = chat.scope
    val rows = mutableListOf<ChatAttention>()
    // The detail prefers "From" the sender, then the waiting detail, and falls back to "In this
    // conversation".
    chatWaiting(chat, thread).forEach { waiting ->
        val line = waiting.from?.let { "From $it" } ?: waiting.detail
            ?: "In this conversation"
        // With a link, the action opens it, passing the card id only when ConversationLink.card
        // accepts it; without a link it scrolls the reading view to the row's target.
        val link = waiting.opens
        val action: (() -> Unit) = {
            if (link != null) {
                chat.openLink(
                    link,
                    cardId = waiting.card?.id?.takeIf { ConversationLink.card(it) != null },
                )
            } else {
                thread.reading.review(waiting.target)
            }
        }
        // Stoppable work gets a Dismiss button unless a stop is already in progress, and that stop
        // runs in the chat model's scope.
        val stoppable = waiting.work
            ?.takeIf { it.canStop && it.id !in thread.stoppingWork }
        rows += ChatAttention(
            key = waiting.row,
            kind = ChatAttention.Kind.NEEDS,
            title = waiting.title.ifBlank { "Something needs your input" },
            detail = line,
            actionTitle = "Review",
            action = action,
            card = waiting.card,
            secondTitle = stoppable?.let { "Dismiss" },
            second = stoppable?.let { { model.launch { thread.stop(it) } } },
        )
    }
    // Each waiting question becomes one NEEDS row through questionAttention.
    thread.questions.forEach { rows += questionAttention(thread, it) }
    // A count of waiting items in other conversations; for example, 3 gives "Waiting on you in
    // other conversations · 3", and 0 adds no row.
    val elsewhere = chat.waitingElsewhere(thread.id)
    if (elsewhere > 0) {
        rows += ChatAttention(
            key = "elsewhere",
            kind = ChatAttention.Kind.NEEDS,
            title = if (elsewhere == 1) {
                "Waiting on you in another conversation · 1"
            } else {
                "Waiting on you in other conversations · $elsewhere"
            },
            actionTitle = "Show",
            action = { openPlace(Place.WAITING) },
        )
    }
    // An unsaved edit of a sent message is listed only while its editor is hidden, and Resume
    // shows it again.
    if (thread.sentEdit != null && !thread.sentEditShowing) {
        rows += ChatAttention(
            key = "sent-edit",
            kind = ChatAttention.Kind.NEEDS,
            title = "Your message edit is still open",
            detail = "Nothing changes until you save it.",
            actionTitle = "Resume",
            action = { thread.showSentEdit(true) },
        )
    }
    // Transient history errors are left out, so only lasting ones offer Retry.
    thread.historyReadError
        ?.takeIf { !thread.historyReadTransient }
        ?.let { error ->
            rows += ChatAttention(
                key = "connection-history",
                kind = ChatAttention.Kind.CONNECTION,
                title = "Conversation couldn't refresh",
                detail = error,
                actionTitle = "Retry",
                action = { thread.retryLoad() },
            )
        }
    // Directory read errors show only when they are not transient, and their detail comes from the
    // error's message.
    chat.directoryReadError
        ?.takeIf { !it.isTransient }
        ?.let { error ->
            rows += ChatAttention(
                key = "directory",
                kind = ChatAttention.Kind.CONNECTION,
                title = "Your conversations couldn't be read",
                detail = error.message,
                actionTitle = "Retry",
                action = { retryDirectoryRead(chat) },
            )
        }
    // Only refused messages are listed. A refused reply with a known root sends the user to its
    // thread, while an uncertain message with no root is skipped.
    thread.outgoing.forEach { item ->
        val reason = item.state as? ChatOutgoing.State.Refused ?: return@forEach
        val root = thread.replyRootOf(item)
        if (item.uncertain && root == null) return@forEach
        // While a retry is being checked, the row keeps its text but drops both title and action,
        // so no second retry can be started from it.
        val retrying = item.key in thread.checking
        rows += if (root != null) {
            ChatAttention(
                key = "o-${item.key}",
                kind = ChatAttention.Kind.PROBLEM,
                title = "Your reply didn't send",
                detail = reason.why,
                actionTitle = "Open thread",
                action = { thread.openThread(root) },
            )
        } else {
            ChatAttention(
                key = "o-${item.key}",
                kind = ChatAttention.Kind.PROBLEM,
                title = "Your message didn't send",
                detail = reason.why,
                actionTitle = if (retrying) null else "Try again",
                action = if (retrying) null else { { thread.retry(item.key) } },
            )
        }
    }
    // Each of these failure rows is keyed by a fixed name, so at most one of each kind can appear.
    thread.pendingReadFailure?.let { failure ->
        rows += ChatAttention(
            key = "pending-read",
            kind = ChatAttention.Kind.PROBLEM,
            title = "Saved messages couldn't be read",
            detail = failure,
            actionTitle = "Reload",
            action = { thread.reloadPending() },
        )
    }
    thread.saveFailure?.let { failure ->
        rows += ChatAttention(
            key = "save",
            kind = ChatAttention.Kind.PROBLEM,
            title = "Your draft couldn't be saved",
            detail = failure,
            actionTitle = "Retry saving",
            action = { thread.composer.retrySaving() },
        )
    }
    // Receipt and draft-sync failures carry no action, so they draw without a button and only
    // inform.
    thread.receiptReadError?.let { failure ->
        rows += ChatAttention(
            key = "receipts",
            kind = ChatAttention.Kind.PROBLEM,
            title = "Message status couldn't refresh",
            detail = failure,
        )
    }
    thread.draftSyncError?.let { failure ->
        rows += ChatAttention(
            key = "draft-sync",
            kind = ChatAttention.Kind.PROBLEM,
            title = "Your draft is kept on this device",
            detail = failure,
        )
    }
    // Blank notices are skipped; dismissing clears the thread's notice, which removes the row on
    // the next recomposition.
    thread.notice?.takeIf { it.isNotBlank() }?.let { notice ->
        rows += ChatAttention(
            key = "thread-notice",
            kind = ChatAttention.Kind.NOTE,
            title = notice,
            actionTitle = "Dismiss",
            action = { thread.notice = null },
            dismisses = true,
        )
    }
    // The chat-wide notice offers Retry when the link can be retried, and otherwise a Dismiss that
    // clears it.
    chat.notice?.takeIf { it.isNotBlank() }?.let { notice ->
        rows += if (chat.canRetryLink) {
            ChatAttention(
                key = "chat-notice",
                kind = ChatAttention.Kind.NOTE,
                title = notice,
                actionTitle = "Retry",
                action = { chat.retryLink() },
            )
        } else {
            ChatAttention(
                key = "chat-notice",
                kind = ChatAttention.Kind.NOTE,
                title = notice,
                actionTitle = "Dismiss",
                action = { chat.notice = null },
                dismisses = true,
            )
        }
    }
    // Returns a copy, so later changes to the builder list cannot reach callers.
    val result = rows.toList()
    check(
        ContractKind.POSTCONDITION,
        result.map { it.key }.toSet().size == result.size &&
            result.zipWithNext().all { (a, b) -> a.kind <= b.kind },
    ) { "each once, by kind" }
    return result
}

/** Compact tray rendering of a [WaitingQuestion]. */
internal fun questionAttention(thread: ChatThread, question: WaitingQuestion): ChatAttention {
    // Trims the question and caps it at 160 characters: a 200-character question keeps its first
    // 159 and gains an ellipsis.
    val line = question.question.trim().let { raw ->
        if (raw.length > 160) raw.take(159) + "…" else raw
    }
    // The asker reads "Your" for the user's own questions, otherwise the asker's first name with
    // "'s", or "Someone's" when no first name is found.
    val asker = if (question.yours) {
        "Your"
    } else {
        (UnderWayWords.firstName(question.askerName) ?: "Someone") + "'s"
    }
    // Agent names are capped at 60 characters in the same way, so the detail reads like "Your
    // <agent> asked", with " · " and the asked time added when one is known.
    val agent = question.agentName.let { name ->
        if (name.length > 60) name.take(59) + "…" else name
    }
    val seen = question.askedAt?.let { " · ${StreamWords.time(it)}" }.orEmpty()
    return ChatAttention(
        key = "q-${question.id}",
        kind = ChatAttention.Kind.NEEDS,
        title = line,
        detail = "$asker $agent asked$seen",
        actionTitle = "Answer",
        action = { thread.answer(question) },
        question = true,
        secondTitle = "Dismiss",
        second = { thread.dismiss(question) },
    )
}

/**
 * Gives a spoken and visible summary. Any row that is not a question leads to the lone row's title
 * or "Waiting on you · n", while a list made only of questions reads, for example, "2 questions
 * waiting on you".
 */
internal fun attentionWords(items: List<ChatAttention>): String {
    pre(items.isNotEmpty()) { "something needs the person" }
    val count = items.size
    if (items.any { !it.question }) {
        return if (count == 1) items.single().title else "Waiting on you · $count"
    }
    return if (count == 1) "1 question waiting on you" else "$count questions waiting on you"
}

/** Puts the waiting cards away for a while; [putting] clears once the request ends. */
private suspend fun putAway(chat: ChatModel, waits: List<Card>, putting: MutableState<Boolean>) {
    // The finally block clears putting even when the request fails or the coroutine is cancelled,
    // so the Later button does not stay disabled.
    try {
        chat.later(waits)
    } finally {
        putting.value = false
    }
}
