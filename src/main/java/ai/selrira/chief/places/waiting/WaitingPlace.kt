package ai.selrira.chief.places.waiting

import kotlin.text.Regex
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.WaitingAction
import ai.selrira.chief.client.places.WaitingItem
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageMore
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.Card
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.places.chat.ChatCardView
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.shell.Door
import ai.selrira.chief.shell.LocalShellAccount
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.DetailTopBar
import ai.selrira.chief.theme.EmptyAction
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.HeldAllows
import ai.selrira.chief.theme.ManageColumn
import ai.selrira.chief.theme.ManageEmptyLine
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.isActive
import java.util.concurrent.CancellationException
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LifecycleEventEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlaceCounts
import ai.selrira.chief.shell.PlacePage
import androidx.compose.material3.Divider
import androidx.compose.ui.platform.LocalUriHandler
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ai.selrira.chief.client.places.WaitingWho
import ai.selrira.chief.client.places.WaitingFold
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ManageRow
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.ui.draw.rotate
import ai.selrira.chief.client.places.ApprovalHistoryEntry
import ai.selrira.chief.client.places.HandoffTarget
import ai.selrira.chief.theme.AllowedLine
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import ai.selrira.chief.client.places.Waiting
import ai.selrira.chief.theme.ManageEmptyPanel
import ai.selrira.chief.theme.ManageLink
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageChevron
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.SessionMark
import ai.selrira.chief.theme.SessionMarkKind
import androidx.compose.runtime.saveable.rememberSaveable
import ai.selrira.chief.client.places.WaitingGroup
import ai.selrira.chief.guard.semantics
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.semantics.contentDescription
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Glyph
import ai.selrira.chief.client.places.WaitingAnswered
import ai.selrira.chief.client.places.WaitingCleared
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.serialization.json.JsonPrimitive

// The compiled pattern that matches the managed review setup path with its access step.
@JvmField
val managedReviewPath =
    Regex("^/agents/[0-9a-fA-F-]{36}/setup\\?step=access(?:&request=[0-9a-fA-F-]{36}#protocol-requests)?$")

// Draws one waiting card: title, pill, lines, quote, asker line, then either the
// hold line or the answer actions, the overflow menu and any refusal.
@Composable
internal fun AskCard(
    item: WaitingItem,
    viaTablet: Boolean,
    failure: ChiefError?,
    answer: (WaitingItem, WaitingAction, String?) -> Unit,
    open: (String) -> Unit,
) {
    val card = item.card
    pre(card != null) { "AskCard renders one card; WaitingFeedLive splits cards from rows" }
    // The early return stops a null card from rendering even if pre lets execution continue, and
    // it smart-casts card to non-null below.
    if (card == null) return
    val colors = Chief.colors

    // Deny goes last among the inline answers; "more" actions go to the overflow menu.
    val shown = shownActions(item)
    val deny = shown.filter { it.id == "deny" }
    // Deny is kept out of the menu even when marked more, so it always stays inline.
    val more = shown.filter { it.more && it.id != "deny" }
    val answers = (shown - deny.toSet() - more.toSet())
    val border = if (card.warn) BorderStroke(1.dp, colors.line)
        else BorderStroke(2.dp, colors.accent)
    val ds = Tokens.Space
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = ds.s2)
            .border(border, RoundedCornerShape(12.dp))
            .background(colors.surface, RoundedCornerShape(12.dp))
            .padding(ds.s4),
        verticalArrangement = Arrangement.spacedBy(ds.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(ds.s3), verticalAlignment = Alignment.Top) {
            // Copied into a local so it stays non-null inside the click lambda.
            val href = item.href
            val titleMod = if (href == null) Modifier.weight(1f)
                else Modifier.weight(1f).clickable { open(href) }
            Box(modifier = titleMod) { ChiefText(item.title, ChiefType.uiStrong, colors.text) }
            Box(Modifier.background(if (card.warn) colors.warningSoft else colors.accentSoft, RoundedCornerShape(6.dp))
                .padding(horizontal = 8.dp, vertical = 2.dp)) {
                ChiefText(card.pill.uppercase(), ChiefType.label.at(11f), if (card.warn) colors.warning else colors.accentText, maxLines = 1)
            }
        }
        for (l in card.lines) ChiefText(l, ChiefType.small, colors.textSecondary)
        card.quote?.let { q ->
            Box(Modifier.fillMaxWidth().background(colors.subtle, RoundedCornerShape(8.dp))
                .padding(horizontal = Tokens.Space.s3, vertical = Tokens.Space.s2)) {
                ChiefText("“$q”", ChiefType.small, colors.text)
            }
        }
        val org = item.org
        if (org == null) ChiefText(WaitingWords.asked(card.asked, item.at), ChiefType.small, colors.textSecondary)
        else TaggedLine(org.name, WaitingWords.asked(card.asked, item.at), 2)

        val held = heldUntil(item)
        // While held, only the hold line shows and the inline answers are hidden.
        if (held != null) {
            HeldLine(item, held, answer)
        } else {
            Answers(answers + deny, viaTablet) { a, note -> answer(item, a, note) }
        }

        // More actions never join the inline answers, so on a tablet or while held they are not
        // offered at all.
        if (more.isNotEmpty() && !viaTablet && held == null) {
            ManageMore(
                more.map { a -> MenuAction(a.label) { answer(item, a, "") } },
                "More answers for ${item.title}",
            )
        }
        // The refusal shows whether or not the item is held.
        failure?.let { Refusal(it, open) }
    }
}

@Composable
internal fun DraftReviewPage(
    api: ChiefApi,
    model: ChatModel,
    queue: DraftQueue,
    onBack: () -> Unit,
) {
    val c = Chief.colors
    // Which queued card this page is on.
    var index by remember(queue) { mutableIntStateOf(0) }
    // Null once index passes the last id, or when the queue is empty. That shows the empty line
    // instead of a card.
    val cardId = queue.cardIds.getOrNull(index)

    // Keyed on index, so moving to another card resets attempt to 0 and read to null.
    var attempt by remember(queue, index) { mutableIntStateOf(0) }
    var read by remember(queue, index) { mutableStateOf<PlaceRead<Card>?>(null) }
    // Bumping attempt restarts this effect and reads the same card again.
    LaunchedEffect(api, cardId, attempt) {
        if (cardId == null) return@LaunchedEffect
        val context = kotlin.coroutines.coroutineContext
        try {
            try {
                read = placeAttempt { loadDraftCard(api, cardId) }
            } catch (e: Throwable) {
                // A failure the boundary owns still shows as a failed read before it goes on.
                if (Boundary.fails(e)) {
                    try {
                        if (context.isActive) read = PlaceRead.Failed(ChiefError.wentWrong())
                    } catch (t: Throwable) {
                        // A write failure the boundary contains is dropped, so the original
                        // exception still reaches the rethrow below.
                        if (!Boundary.contains(t)) throw t
                    }
                }
                throw e
            }
        } catch (e: CancellationException) {
            if (context.isActive) {
                try {
                    read = PlaceRead.Failed(ChiefError.wentWrong())
                } catch (t: Throwable) {
                    if (!Boundary.contains(t)) throw t
                }
            }
            throw e
        }
    }

    val got = (read as? PlaceRead.Got<Card?>)?.got
    val held = got != null && HeldAllows.entry(got.id) != null
    // A draft is done once it no longer waits or has been answered.
    val done = got != null && (!got.waiting || model.answered[got.id] != null)
    // Sticky for the current card: once held or done it stays true until index moves. It makes the
    // next button primary.
    var settled by remember(queue, index) { mutableStateOf(false) }
    var rotating by remember(queue, index) { mutableStateOf(false) }
    // Runs whenever held or done flips. Rotating records that a hold was seen, so the card is read
    // once more after the hold clears.
    LaunchedEffect(held, done) {
        if (held || done) settled = true
        if (held) {
            rotating = true
        } else if (rotating) {
            rotating = false
            attempt++ // The hold has cleared: read the card again.
        }
    }

    val account = LocalShellAccount.current
    val you = account?.person?.face ?: FacePerson("You", null, true)

    Column(
        modifier = Modifier.fillMaxSize().background(c.bg).statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        DetailTopBar(
            backTitle = Door.WAITING.title,
            title = "Review drafts",
            menu = emptyList(),
            back = onBack,
        )
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(start = Space.s4, top = Space.s2, end = Space.s4, bottom = Space.s8),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ManageColumn {
                if (cardId == null) {
                    ManageEmptyLine(
                        words = "That's all of them",
                        action = EmptyAction("Back to Waiting", ButtonKind.PRIMARY, null, onBack),
                    )
                } else {
                    ChiefText(
                        text = WaitingWords.position(index + 1, queue.cardIds.size),
                        style = ChiefType.small,
                        color = c.textSecondary,
                    )
                    when (val r = read) {
                        null -> ChatProgress("Reading the draft…")
                        is PlaceRead.Failed -> ChatNote(r.error.message, NoteTone.WARN, "Try again", {
                            // Clearing read shows the progress line while the retry loads.
                            read = null
                            attempt++
                        })
                        is PlaceRead.Got<*> -> ChatCardView(r.got as Card, model, you)
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Space.s2),
                        verticalAlignment = Alignment.Top,
                    ) {
                        ChiefButton(
                            { index++ },
                            if (settled) ButtonKind.PRIMARY else ButtonKind.SECONDARY,
                            true,
                            content = {
                                DraftReviewButtonLabel(settled = settled)
                            },
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun WaitingPlace(model: WaitingModel, api: ChiefApi, counts: PlaceCounts, chat: ChatModel, openLink: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // Keyed on api, so switching api closes the history sheet.
    val showHistory = remember(api) { mutableStateOf(false) }
    LaunchedEffect(api) { model.load(api, counts) }
    // Read again when the tab's waiting count moves off the count the shown place holds.
    LaunchedEffect(counts.counts.waiting) { if (counts.counts.waiting != model.waiting?.count) refreshOnCounts(scope, model, api, counts) }
    // Reloads on every resume too, since holds can change while the screen is away.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { scope.launch { model.load(api, counts) } }
    // A server page opens in the browser; a path the app knows opens in the app.
    val open: (String) -> Unit = { where -> openWhere(scope, api, openLink, uriHandler, model, where) }
    val act: (String, WaitingAction, String?) -> Unit = { id, action, text ->
        onWaitingAction(open, model, api, counts, scope, id, action, text)
    }

    // An open draft queue or command review takes over the whole place until it is closed.
    model.queue?.let { queue ->
        val closeQueue: () -> Unit = { leaveQueue(model, scope, api, counts) }
        BackHandler(onBack = closeQueue)
        DraftReviewPage(api, chat, queue, onBack = closeQueue)
        return
    }

    // Checked after the queue, so an open queue wins when both are set.
    model.reviewing?.let { review ->
        BackHandler { clearReviewing(model) }
        CommandReviewPage(model, api, counts, review, back = { clearReviewingAgain(model) })
        // Returning here takes the list and its hold-timer effect out of composition, which
        // cancels any pending reload.
        return
    }
    val held = model.waiting
    if (showHistory.value) {
        ApprovalHistorySheet(api, { showHistory.value = false }) { path ->
            showHistory.value = false
            open(path)
        }
    }
    // The earliest hold across every group's items.
    val earliestHold = held?.groups?.flatMap { it.items }?.mapNotNull { it.heldUntil }?.minOrNull()
    // Reload once the earliest hold has lapsed, with a 600 ms margin.
    LaunchedEffect(earliestHold) {
        earliestHold?.let {
            // A hold 5,000 ms away waits 5,600 ms; a hold already past waits only the 600 ms
            // margin.
            delay((it.toEpochMilli() - System.currentTimeMillis()).coerceAtLeast(0L) + 600L)
            model.load(api, counts)
        }
    }
    PlacePage(
        place = Place.WAITING,
        subtitle = WaitingWords.subtitle(held?.count ?: counts.counts.waiting),
    ) {
        ManageColumn {
            WaitingPlaceContent(model, scope, api, counts, held, showHistory, act, open)
        }
    }
}

@Composable
fun FoldRows(
    fold: WaitingFold,
    list: List<WaitingItem>,
    fixing: Boolean,
    model: WaitingModel,
    folds: FoldsOpen,
    act: (ItemId, WaitingAction, String?) -> Unit,
    onRefusal: (ItemId) -> Unit,
) {
    val colors = Chief.colors
    val open = fold.id in folds.open
    val title = WaitingWords.fold(fold.title, fold.oldestAt)
    Column(Modifier.fillMaxWidth()) {
        ManageRow(
            title = title,
            subtitle = null,
            leading = { WaitingMark(fold.who, fixing) },
            trailing = { ChiefIconView(ChiefIcon.CHEVRON, colors.textMuted, Tokens.Size.iconSmall, modifier = Modifier.rotate(if (open) 90f else 0f)) },
            described = title + ", " + if (open) "expanded" else "collapsed",
            titleLines = 1,
            onClick = { folds.toggle(fold.id) },
        )
        if (open) {
            // The review button needs both the fold's review flag and a queue that DraftQueue can
            // build from the fold's item ids.
            val review = fold.review && DraftQueue.of(fold.itemIds) != null
            // The padded action block appears only when it has a review button, an action or a
            // refusal to show, so an open fold never gets an empty gap.
            if (review || fold.actions.isNotEmpty() || model.refused[fold.id] != null) {
                Column(
                    Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, bottom = Tokens.Space.s3),
                    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                ) {
                    // While an answer for this fold is being sent, a progress line replaces every
                    // button, so none can be tapped again.
                    if (fold.id in model.answering) {
                        ChatProgress("Sending your answer…")
                    } else {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                            if (review) {
                                ChiefButton(onClick = { folds.review(fold) }, kind = ButtonKind.PRIMARY, enabled = true) {
                                    Text("Review morning queue")
                                }
                            }
                            fold.actions.forEach { a ->
                                ChiefButton(onClick = { act(fold.id, a, null) }, kind = buttonKind(a.style), enabled = true) {
                                    Text(a.label)
                                }
                            }
                        }
                    }
                    // A refusal stays visible below the buttons or progress, even while an answer
                    // is in flight.
                    model.refused[fold.id]?.let { Refusal(it, onRefusal) }
                }
            }
            list.forEach { item ->
                // Hairline divider above each row
                Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(colors.line))
                // Rows look up their own sending and refusal state by item id, in the same maps
                // the fold uses for its own id.
                WaitingRow(item, fixing, item.id in model.answering, model.refused[item.id], act, onRefusal)
            }
        }
    }
}

@Composable
fun WaitingMark(who: WaitingWho, open: Boolean) {
    val c = Chief.colors
    val icon = when (who.kind) { WaitingWho.Kind.CONNECTION -> ChiefIcon.DELIVERED; WaitingWho.Kind.AGENT -> ChiefIcon.THINKING; WaitingWho.Kind.PERSON -> ChiefIcon.RECEIVED; else -> if (open) ChiefIcon.DELIVERED else ChiefIcon.SENDING }
    // When open is true, every kind of who takes the needs-you tint.
    val tint = if (open) c.warning else when (who.kind) { WaitingWho.Kind.CONNECTION -> c.success; WaitingWho.Kind.AGENT -> c.accent; WaitingWho.Kind.PERSON -> c.warning; else -> c.textMuted }
    ChiefIconView(icon, tint, 14.dp)
}

/** An item's id, as the act callbacks name it. */
typealias ItemId = String

// Members declared elsewhere in this file and used here:
//   fun setSheetOpen(state: MutableState<Boolean>, open: Boolean)
//   fun openHeldAction(item: WaitingItem, action: WaitingAction?, act: (WaitingItem, WaitingAction, String?) -> Unit)


@Composable
fun WaitingOrgTag(name: String) {
    // An empty name fails the precondition rather than drawing an empty tag.
    pre(name.isNotEmpty()) { "an org tag needs a name" }
    val colors = Chief.colors
    ChiefText(
        text = name,
        style = ChiefType.small.at(12.5f),
        color = colors.textSecondary,
        modifier = Modifier
            .widthIn(max = 160.dp)
            .background(colors.subtle, RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 1.dp),
        maxLines = 1,
    )
}

/**
 * The URL of an approval-history site path: null when the path is
 * refused, otherwise a browser hand-off link, falling back to the plain
 * path on the server's origin when no hand-off URL comes back.
 */
suspend fun approvalPageUrl(path: String, api: ChiefApi): String? = when {
    // A refused path returns before any hand-off request is made.
    !ApprovalHistoryEntry.sitePath(path) -> null
    else -> {
        val ticket = when (val handoff = placeAttempt { api.account.handoff(HandoffTarget.BROWSER, path) }) {
            is PlaceRead.Got -> handoff.got
            else -> null
        }
        // The fallback covers both a failed attempt and a ticket whose URL is null.
        ticket?.url ?: (api.server.origin + path)
    }
}

/**
 * The URL of a managed-review page: null unless the path matches
 * [managedReviewPath], otherwise a browser hand-off link, falling back to
 * the plain path on the server's origin when no hand-off URL comes back.
 */
suspend fun managedReviewUrl(path: String, api: ChiefApi): String? = when {
    // Anchored at both ends: the request part is accepted only together with its
    // `#protocol-requests` fragment, and each id is exactly 36 hex digits or hyphens.
    !managedReviewPath.matches(path) -> null
    else -> {
        val ticket = when (val handoff = placeAttempt { api.account.handoff(HandoffTarget.BROWSER, path) }) {
            is PlaceRead.Got -> handoff.got
            else -> null
        }
        // The hand-off falls back to the plain path on a failed attempt as well as on a ticket
        // without a URL; a matched path always starts with "/", so it joins the origin directly.
        ticket?.url ?: (api.server.origin + path)
    }
}

private fun refreshOnCounts(scope: CoroutineScope, model: WaitingModel, api: ChiefApi, counts: PlaceCounts) {
    scope.launch { refreshWaitingCounts(model, api, counts) }
}

internal fun openWhere(scope: CoroutineScope, api: ChiefApi, openBiller: (String) -> Unit, uri: UriHandler, model: WaitingModel, where: String) {
    scope.launch { openWaitingWhere(where, api, openBiller, uri, model) }
}

// An action with an `open` target just opens it; an undo already running
// for this item is ignored; an undo with a tool is undone by the model;
// anything else is sent in the background.
internal fun onWaitingAction(
    openBiller: (String) -> Unit,
    model: WaitingModel,
    api: ChiefApi,
    counts: PlaceCounts,
    scope: CoroutineScope,
    held: String,
    action: WaitingAction,
    answer: String?,
) {
    val open = action.open
    when {
        open != null -> openBiller(open)
        // This check must stay ahead of the tool branch, or a second undo tap during a running
        // undo would start another one.
        action.id == "undo" && HeldAllows.isUndoing(held) -> Unit
        action.id == "undo" && action.tool != null -> model.undo(api, counts, held, action)
        else -> scope.launch { actWaiting(model, api, counts, held, action, answer) }
    }
}

internal fun leaveQueue(model: WaitingModel, scope: CoroutineScope, api: ChiefApi, counts: PlaceCounts) {
    // The queue is cleared at once, before the background leave finishes, so the screen drops it
    // without waiting on the server.
    model.queue = null
    scope.launch { leaveWaitingQueue(model, api, counts) }
}

internal fun clearReviewing(model: WaitingModel) { model.reviewing = null }

internal fun clearReviewingAgain(model: WaitingModel) { model.reviewing = null }

private fun closeSheet(sheetOpen: MutableState<Boolean>) = setSheetOpen(sheetOpen, false)

private fun closeSheetAndOpen(openBiller: (String) -> Unit, sheetOpen: MutableState<Boolean>, where: String) {
    // The sheet closes before the destination opens.
    setSheetOpen(sheetOpen, false)
    openBiller(where)
}

/**
 * A held item's line: an `AllowedLine` whose action goes to the item's
 * armed undo (an `undo` action that carries a tool), if it has one.
 */
@Composable
fun HeldLine(item: WaitingItem, now: Instant, act: (WaitingItem, WaitingAction, String?) -> Unit) {
    // Only the first armed undo counts; without one, `primary` is null.
    val primary = item.actions.firstOrNull { it.id == "undo" && it.tool != null }
    AllowedLine(
        now.toEpochMilli(),
        remember(item, primary, act) { { openHeldAction(item, primary, act) } },
    )
}

private fun setSheetOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

/** A held line's action: the item's armed undo, when it has one. */
private fun openHeldAction(item: WaitingItem, action: WaitingAction?, act: (WaitingItem, WaitingAction, String?) -> Unit) {
    action?.let { act(item, it, null) }
}

/**
 * The waiting room: gap notes, the counted groups, the uncounted questions, then the cleared and
 * answered sections and the notification settings or the ask-less-often row.
 */
@Composable
fun WaitingList(
    read: Waiting,
    model: WaitingModel,
    act: (String, WaitingAction, String?) -> Unit,
    open: (String) -> Unit,
) {
    // Ids of the folds the user has opened; survives recreation.
    var openIds by rememberSaveable { mutableStateOf(emptyList<String>()) }
    // Rebuilt on each composition from the saved ids. Toggling an id removes it if present and
    // adds it otherwise, and loading a fold goes to the model.
    val folds = FoldsOpen(
        openIds.toSet(),
        { id: String -> openIds = if (openIds.contains(id)) openIds - id else openIds + id },
        { fold: WaitingFold -> model.loadFold(fold) },
    )

    for (gap in read.gaps) { ChatNote(gap, tone = NoteTone.WARN) }
    if (read.unreadable > 0) { ChatNote(WaitingWords.unreadable(read.unreadable), tone = NoteTone.WARN) }

    // Quiet means nothing is shown. It picks the empty panel, the answered list without its
    // toggle, and the ask-less row instead of the notification row.
    val quiet = read.shown == 0
    // The empty panel is skipped while any items are unreadable, so it never appears beside the
    // unreadable warning.
    if (quiet && read.unreadable == 0) {
        val words = Place.WAITING.empty
        ManageEmptyPanel(words.title, words.message)
    }

    for (group in read.countedGroups) { WaitingSection(group, model, folds, act, open) }

    if (read.uncounted.isNotEmpty()) {
        UncountedSection(read, model, folds, act, open)
    }

    if (read.cleared.isNotEmpty()) {
        // Starts hidden. Because it is remembered inside the condition, the choice is dropped
        // whenever the cleared list empties and the section leaves composition.
        var shown by rememberSaveable { mutableStateOf(false) }
        ManageSection(
            "Cleared by Chief", count = read.cleared.size,
            actions = { ManageLink(if (shown) "Hide" else "Show", onClick = { shown = !shown }) },
        ) {
            if (shown) {
                ChiefText("Chief stopped asking about these because they no longer need you. Nothing was answered or sent.", style = ChiefType.small, color = Chief.colors.textMuted)
                ManageList(read.cleared, itemKey = { it.id }) { item -> ClearedRow(item, item.id in model.answering, model.refused[item.id], act, open) }
            }
        }
    }
    if (read.answered.isNotEmpty()) {
        var shown by rememberSaveable { mutableStateOf(false) }
        // With nothing waiting, the answered list is always shown and has no toggle.
        ManageSection(
            "Answered today", count = read.answered.size,
            actions = {
                if (!quiet) {
                    ManageLink(if (shown) "Hide" else "Show", onClick = { shown = !shown })
                }
            },
        ) { if (quiet || shown) { ManageList(read.answered, itemKey = { it.id }) { item -> AnsweredRow(item, item.id in model.answering, model.refused[item.id], act, open) } } }
    }
    // Exactly one of this row and the ask-less section shows, since both turn on quiet.
    if (!quiet) ManageList(listOf("/account/notifications")) { path ->
        ManageRow(
            title = "Messages to you",
            subtitle = "Choose which messages notify you.",
            leading = { SessionMark(SessionMarkKind.CHANNEL) },
            onClick = { open(path) }
        )
    }
    if (quiet) {
        ManageSection("Ask less often") {
            ManageList(listOf(read.askLess)) { rate -> AskLessRow(rate, open) }
        }
    }
}

/** The row that leads to choosing how often Chief asks: [path] is that settings page. */
@Composable
internal fun AskLessRow(path: String, open: (String) -> Unit) {
    ManageRow(
        title = "How often Chief asks",
        subtitle = "Fewer questions, more left to Chief.",
        trailing = { ManageChevron() },
        onClick = { open(path) },
    )
}

/** A section's card-less items as rows. Items that share a fold are drawn together
 *  under that fold's head; the rest are drawn one row each. */
@Composable
fun WaitingRows(
  items: List<WaitingItem>,
  itemFolds: List<WaitingFold>,
  fixingOf: (WaitingItem) -> Boolean,
  model: WaitingModel,
  folds: FoldsOpen,
  act: (String, WaitingAction, String?) -> Unit,
  open: (String) -> Unit,
) {
  pre(items.isNotEmpty()) { "drawn only when rows exist" }
  // A fold's items become one Folded entry; an item in no fold becomes a One entry.
  val entries = WaitingEntry.of(items, itemFolds)
  // Rows are keyed by entry key, so two entries must never share a key.
  ManageList(entries, { it.key }) { entry ->
    when (entry) {
      is WaitingEntry.One -> WaitingRow(entry.item, fixingOf(entry.item), entry.item.id in model.answering, model.refused[entry.item.id], act, open)
      is WaitingEntry.Folded ->
        FoldRows(entry.fold, entry.items, entry.items.any(fixingOf), model, folds, act, open)
    }
  }
}

/** Items that are not counted in Waiting on you: those with a card as cards, the
 *  rest as rows. */
@Composable
fun UncountedSection(waiting: Waiting, model: WaitingModel, folds: FoldsOpen, act: (String, WaitingAction, String?) -> Unit, open: (String) -> Unit) {
  val uncounted = waiting.uncounted
  pre(uncounted.isNotEmpty()) { "drawn only when something is not counted" }
  // Ids of the items in the fixing group; an uncounted row with one of them is drawn as being fixed.
  val working = waiting.groups.filter { it.id == "fixing" }
    .flatMap { group -> group.items.map { it.id } }.toSet()
  ManageSection("Also to look at", uncounted.size) {
    ChiefText("Not counted in Waiting on you.", ChiefType.small, Chief.colors.textMuted)
    val caps = uncounted.filter { it.card != null }
    // Cards are drawn before rows, whatever order the items came in.
    caps.forEach { AskCard(it, it.id in model.answering, model.refused[it.id], { item, a, t -> act(item.id, a, t) }, open) }
    val direct = uncounted.filter { it.card == null }
    // All uncounted items may have cards, leaving this list empty; the guard is needed because
    // WaitingRows requires at least one item.
    if (direct.isNotEmpty()) WaitingRows(direct, waiting.uncountedFolds, { it.id in working }, model, folds, act, open)
  }
}

/** A group's section, headed by its title: items with a card as cards, the rest as
 *  rows, then the group's note if it has one. */
@Composable
fun WaitingSection(group: WaitingGroup, model: WaitingModel, folds: FoldsOpen, act: (String, WaitingAction, String?) -> Unit, open: (String) -> Unit) {
  pre(group.items.isNotEmpty()) { "a section is drawn for a group with items" }
  ManageSection(group.title, group.items.size) {
    val caps = group.items.filter { it.card != null }
    val direct = group.items.filter { it.card == null }
    caps.forEach { AskCard(it, it.id in model.answering, model.refused[it.id], { item, a, t -> act(item.id, a, t) }, open) }
    // The lambda ignores the item it is given, so every card-less row in the "fixing" group is
    // drawn as being fixed; the others never are.
    if (direct.isNotEmpty()) WaitingRows(direct, group.folds, { group.id == "fixing" }, model, folds, act, open)
    // The note goes last, under both cards and rows.
    group.note?.let { ChiefText(it, ChiefType.small, Chief.colors.textMuted) }
  }
}

@Composable
fun WaitingRow(
    item: WaitingItem,
    fixing: Boolean,
    sending: Boolean,
    refused: ChiefError?,
    act: (String, WaitingAction, String?) -> Unit,
    open: (String) -> Unit,
) {
    val held = heldUntil(item)
    val detail = WaitingWords.line(item.detail, item.at)
    // A held item offers no answers at all. HeldLine takes their place below.
    val more = if (held != null) emptyList() else item.actions.filter { it.more }
    // Actions flagged "more" go to the menu, so they never appear twice.
    val shown = if (held != null) emptyList() else shownActions(item).filter { !it.more }
    val org = item.org
    val colors = Chief.colors
    // Keyed on the item id, so a row that is reused for another item starts folded again, while a
    // rotation keeps it unfolded.
    var unfolded by rememberSaveable(item.id) { mutableStateOf(false) }
    // Records which lines ("why", "line", "title") were last reported as cut. It is not saved, so
    // the lines report again after a restore.
    val flags = remember(item.id) { mutableStateMapOf<String, Boolean>() }
    // Folded text stops at three lines. Int.MAX_VALUE lifts the cap once unfolded.
    val min = if (unfolded) Int.MAX_VALUE else 3
    ManageRow(
        title = item.title,
        subtitle = null,
        leading = {
            WaitingMark(item.who, fixing)
        },
        trailing = if (more.isEmpty()) {
            null
        } else {
            {
                ManageMore(
                    actions = more.map { action ->
                        MenuAction(action.label, enabled = !sending) { act(item.id, action, null) }
                    },
                    moreLabel = "More answers for ${item.title}",
                )
            }
        },
        lines = {
            val reason = item.why
            if (reason != null) {
                ChiefText(
                    text = reason,
                    type = ChiefType.small,
                    color = colors.text,
                    maxLines = min,
                    onOverflow = { flags["why"] = it },
                )
            }
            if (org != null) {
                TaggedLine(org.name, detail, min)
            } else if (detail != null) {
                ChiefText(
                    text = detail,
                    type = ChiefType.small,
                    color = colors.textSecondary,
                    maxLines = min,
                    onOverflow = { flags["line"] = it },
                )
            }
            // Offer to unfold once any shown line was cut short.
            if (!unfolded && flags.values.any { it }) {
                ChiefButton(
                    onClick = { unfolded = true },
                    kind = ButtonKind.QUIET,
                    compact = true,
                    modifier = Modifier.semantics { contentDescription = "More of ${item.title}" },
                ) { ChiefText("More…", type = ChiefType.small) }
            }
        },
        under = if (shown.isEmpty() && refused == null && held == null) {
            null
        } else {
            {
                if (held != null) {
                    HeldLine(item, held) { i, a, t -> act(i.id, a, t) }
                } else if (shown.isNotEmpty()) {
                    Answers(shown, sending) { a, t -> act(item.id, a, t) }
                }
                // A refused answer sits under the answers that were refused.
                if (refused != null) {
                    Refusal(refused, open)
                }
            }
        },
        titleLines = 1,
        lineLines = min,
        titleCut = { flags["title"] = it },
        onClick = item.href?.let { target -> { open(target) } },
    )
}

/** A line led by the organization it comes from, as a small tag; [line] may be absent. */
@Composable
internal fun TaggedLine(tag: String, line: String?, maxLines: Int) {
    val colors = Chief.colors
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        ChiefText(
            tag,
            ChiefType.small,
            colors.textSecondary,
            Modifier.background(colors.subtle, RoundedCornerShape(4.dp)).padding(horizontal = 5.dp, vertical = 1.dp),
            maxLines = 1,
        )
        if (line != null) ChiefText(line, ChiefType.small, colors.textSecondary, Modifier.weight(1f, fill = false), maxLines = maxLines)
    }
}

@Composable
fun AnsweredRow(
    answered: WaitingAnswered,
    sending: Boolean,
    refused: ChiefError?,
    act: (String, WaitingAction, String?) -> Unit,
    open: (String) -> Unit,
) {
    // A pending undo for this id hides the undo button; the row then behaves as if no undo were
    // offered.
    val waitingAction = if (HeldAllows.isUndoing(answered.id)) null else answered.undo
    // The trailing mark shows only when there is no action to offer and the row has a link to
    // open.
    ManageRow(
        title = answered.title,
        subtitle = WaitingWords.line(answered.answer, answered.at),
        trailing = if (waitingAction == null && answered.href != null) ({ ManageChevron() }) else null,
        under = if (waitingAction == null && refused == null) null else ({
            if (waitingAction != null) {
                // The remembered callback is rebuilt when act or the row changes, so it always
                // sends the current id.
                Answers(
                    listOf(waitingAction),
                    sending,
                    remember(act, answered) {
                        { action: WaitingAction, text: String? ->
                            act(answered.id, action, text)
                        }
                    }
                )
            }
            refused?.let {
                Refusal(refused, open)
            }
        }),
        leading = { Glyph(ChiefIcon.CHECK) },
        onClick = answered.href?.let { href ->
            remember(href, open) {
                { open(href) }
            }
        }
    )
}

@Composable
fun ClearedRow(
    cleared: WaitingCleared,
    sending: Boolean,
    refused: ChiefError?,
    act: (String, WaitingAction, String?) -> Unit,
    open: (String) -> Unit,
) {
    val bringBack = cleared.bringBack
    // Only non-null parts are joined with " · "; with neither present, the detail is empty.
    ManageRow(
        title = cleared.title,
        subtitle = listOfNotNull(cleared.who, cleared.words).joinToString(" · "),
        trailing = if (bringBack == null && cleared.href != null) ({ ManageChevron() }) else null,
        under = if (bringBack == null && refused == null) null else ({
            if (bringBack != null) {
                Answers(
                    listOf(bringBack),
                    sending,
                    remember(act, cleared) {
                        { action: WaitingAction, text: String? ->
                            act(cleared.id, action, text)
                        }
                    }
                )
            }
            refused?.let {
                Refusal(refused, open)
            }
        }),
        leading = { Glyph(ChiefIcon.CHECK) },
        onClick = cleared.href?.let { href ->
            remember(href, open) {
                { open(href) }
            }
        }
    )
}

private fun openWithText(function: (String) -> Unit, s: String) = function(s)

private fun setTitleFlag(map: SnapshotStateMap<String, Boolean>, z: Boolean) = map.set("title", z)

private fun taggedLineHint() = "at least a line"

private fun orgTagHint() = "a tag has words"

/**
 * While this item is undoing, "undo" is dropped so it cannot be sent a second time.
 */
internal fun shownActions(waitingItem: WaitingItem): List<WaitingAction> =
    if (HeldAllows.isUndoing(waitingItem.id)) waitingItem.actions.filter { waitingAction -> waitingAction.id != "undo" } else waitingItem.actions

/**
 * A local held entry's time wins over the server's heldUntil; while undoing, the server value is
 * hidden and this returns null.
 */
internal fun heldUntil(waitingItem: WaitingItem): Instant? =
    HeldAllows.entry(waitingItem.id)?.let { entry ->
        Instant.ofEpochMilli(entry.effectiveAtMs)
    } ?: waitingItem.heldUntil.takeUnless { instant ->
        HeldAllows.isUndoing(waitingItem.id)
    }

internal fun heldLineTap(
    waitingItem: WaitingItem,
    waitingAction: WaitingAction?,
    function: (String, WaitingAction, String?) -> Unit,
) {
    // A tap on a held line only cancels the hold through HeldAllows.undo and sends no action, so
    // one tap cannot both cancel and act.
    if (HeldAllows.entry(waitingItem.id) != null) {
        HeldAllows.undo(waitingItem.id)
        return
    }
    // While an undo is pending, the tap is ignored; with no action given, nothing is sent.
    if (waitingAction != null && !HeldAllows.isUndoing(waitingItem.id)) function(waitingItem.id, waitingAction, null)
}

fun buttonKind(style: WaitingAction.Style) =
    when (style) {
        WaitingAction.Style.PRIMARY -> ButtonKind.PRIMARY
        // PLAIN maps to the secondary button look.
        WaitingAction.Style.PLAIN -> ButtonKind.SECONDARY
        WaitingAction.Style.QUIET -> ButtonKind.QUIET
    }

/** The refusal note on a card: the cause, and, when the error carries a link or a path,
 *  a "Finish on Chief's page" button that opens it. */
@Composable
fun Refusal(error: ChiefError, open: (String) -> Unit) {
    val str = error.openUrl
    // An absolute http or https link is opened as given; anything else goes through Waiting.path.
    // A null result leaves the note without a button.
    val path = if (str == null) {
        null
    } else if (str.startsWith("https://") || str.startsWith("http://")) {
        str
    } else {
        Waiting.path(JsonPrimitive(str))
    }
    if (path != null) {
        ChatNote(
            error.message,
            tone = NoteTone.BAD,
            action = "Finish on Chief's page",
            onAction = remember(path, open) { { open(path) } },
        )
    } else {
        ChatNote(
            error.message,
            tone = NoteTone.BAD,
        )
    }
}

/**
 * An item's answers, one button each; an answer that asks for a choice offers its options,
 * each sent as the answer's words. Nothing can be pressed while an answer is on its way.
 */
@Composable
internal fun Answers(actions: List<WaitingAction>, sending: Boolean, answer: (WaitingAction, String?) -> Unit) {
    androidx.compose.foundation.layout.FlowRow(
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(ai.selrira.chief.theme.Tokens.Space.s2),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(ai.selrira.chief.theme.Tokens.Space.s2),
    ) {
        actions.forEach { action ->
            val choose = action.choose
            if (choose == null) {
                ChiefButton({ answer(action, null) }, buttonKind(action.style), compact = true, enabled = !sending) { AnswerButton(action) }
            } else {
                ChoiceLabelText(choose)
                choose.options.forEach { (value, label) ->
                    ChiefButton({ answer(action, value) }, buttonKind(action.style), compact = true, enabled = !sending) { ButtonText(label) }
                }
            }
        }
    }
}
