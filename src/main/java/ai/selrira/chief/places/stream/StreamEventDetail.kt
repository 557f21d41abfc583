/*
 * Shows one chosen stream event in a modal bottom sheet: a heading sentence, who acted, labelled
 * facts, what was asked and what came back, what the cap allows, and buttons for the cap or agent.
 * StreamSheet draws nothing unless the feed has a chosen event, and both dismissing and Done clear
 * feed.chosen. StreamEventDetail looks up the loaded detail for feed.chosen in feed.details and
 * works out the cap's end word once with ends. It passes that word to Facts, Allows and Revoke, so
 * all three agree on whether the cap still works. Retry and revoke launch loadChosen and
 * sendRevoke on the given scope, and their outcomes come back through feed.details and
 * feed.revokes, which this code reads.
 */
package ai.selrira.chief.places.stream

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.client.places.StreamCapLimits
import ai.selrira.chief.client.places.StreamEvent
import ai.selrira.chief.client.places.StreamParty
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.PlaceIconView
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun StreamSheet(feed: StreamFeed, api: ChiefApi, scope: CoroutineScope) {
    // Nothing is drawn when the feed has no chosen event, so the sheet is shown only while one is
    // set.
    val ev = feed.chosenEvent ?: return
    val colors = Chief.colors
    val sheet = rememberModalBottomSheetState()
    // Swiping the sheet away or tapping outside clears feed.chosen, the same as pressing Done.
    ModalBottomSheet(onDismissRequest = { feed.chosen = null }, sheetState = sheet, containerColor = colors.bg) {
        Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding()) {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .padding(start = Tokens.Space.s4, end = Tokens.Space.s2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight gives the eyebrow all the width left over, which keeps the Done box
                // at the row's end.
                Eyebrow(eyebrow(ev), Modifier.weight(1f))
                // The minimum height gives the plain Done text a touch area at least as tall as
                // the target size, and the click clears the choice.
                Box(
                    modifier = Modifier
                        .heightIn(min = Tokens.Size.target)
                        .clickable(role = Role.Button) { feed.chosen = null }
                        .padding(horizontal = Tokens.Space.s3),
                    contentAlignment = Alignment.Center,
                ) {
                    ChiefText(
                        "Done",
                        ChiefType.uiStrong,
                        color = colors.accentText,
                    )
                }
            }
            // The body scrolls inside the sheet so a long event never runs off.
            Column(
                modifier = Modifier.fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(
                        start = Tokens.Space.s4,
                        end = Tokens.Space.s4,
                        top = Tokens.Space.s2,
                        bottom = Tokens.Space.s6,
                    ),
            ) { StreamEventDetail(feed, ev, api, scope) }
        }
    }
}

/**
 * Gives "Event" alone when the event has no date, else "Event · " followed by its clock time; the
 * check states that the kind word leads in both cases.
 */
private fun eyebrow(ev: StreamEvent): String {
    val time = ev.date?.let { "Event · ${StreamWords.clock(it)}" } ?: "Event"
    check(ContractKind.POSTCONDITION, time.startsWith("Event")) { "the kind first" }
    return time
}

@Composable
private fun StreamEventDetail(
    feed: StreamFeed,
    ev: StreamEvent,
    api: ChiefApi,
    scope: CoroutineScope,
) {
    val c = Chief.colors
    val open = LocalOpenPlace.current
    // The read is null when nothing is chosen or no detail has been stored for it yet; every
    // helper below treats a null read as not loaded.
    val read = feed.chosen?.let { feed.details[it] }
    // The end word is worked out once here and shared, so the Expires fact, the Allows text and
    // the Revoke button cannot disagree.
    val close = ends(feed, ev, read)

    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s5)) {
        ChiefText(
            StreamWords.sentence(ev, feed.viewer),
            ChiefType.heading.at(19f),
            color = c.text,
            modifier = Modifier.semantics { heading() },
        )
        // Shown only when a person or an agent is known; without both, WhoLine would have only
        // "Someone" to say.
        if (ev.person != null || ev.agent != null) WhoLine(ev, feed.viewer)
        Facts(ev, read, close)

        Section("What was asked") {
            ChiefText(
                ev.what,
                ChiefType.mono.at(12f),
                color = c.textSecondary,
                modifier = Modifier
                    .background(c.sunken, RoundedCornerShape(Tokens.Radius.sm))
                    .padding(horizontal = 7.dp, vertical = 3.dp),
            )
        }

        // Tried in order: handles, then a run summary from the loaded detail, then the outcome,
        // then a general line; a denied event with no handles and no summary shows "Nothing. It
        // was denied."
        Section("What came back") {
            val handles = ev.handles
            val summary = runSummary(read)
            when {
                // An empty handles list is treated like none, so it falls through to the summary.
                handles != null && handles.isNotEmpty() -> {
                    Prose(StreamWords.passages(handles.size))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) { StreamHandles(handles, c) }
                    ChiefText(
                        "Handles only. Activity never holds the text.",
                        ChiefType.small,
                        color = c.textMuted,
                    )
                }

                summary != null -> Prose(summary)
                ev.outcome == "denied" -> Prose("Nothing. It was denied.")
                ev.outcome == "failed" -> Prose("Nothing. It failed.")
                else -> Prose(
                    "It went through. Activity keeps only that it happened, " +
                        "never what came back.",
                )
            }
        }

        val cap = ev.cap
        if (cap != null) {
            Section("What the cap allows") { Allows(read, close) }
        }

        read?.failure?.let { f ->
            StreamNote(f.message, StreamNoteTone.BAD, "Try again") {
                // The chosen id is read when the button is pressed, so the retry loads whatever is
                // chosen at that moment.
                val chosen = feed.chosen
                scope.launch { loadChosen(feed, chosen, api) }
            }
        }

        // The affordances: open the cap in Caps, narrow the feed to the cap or
        // the agent, revoke the cap, open the conversation.
        if (cap != null || ev.agent != null) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            ) {
                if (cap != null) {
                    ChiefButton({ open(Place.CAPS) }, ButtonKind.SECONDARY, true) {
                        Text("Open in Caps")
                    }
                    // Ids longer than 40 characters get no narrowing button; the agent button and
                    // Revoke use the same limit.
                    if (cap.id.length <= 40) {
                        ChiefButton(
                            {
                                feed.narrow(StreamScope(StreamScope.Kind.CAP, cap.id, cap.title))
                            },
                            ButtonKind.QUIET,
                            true,
                        ) {
                            Text("Events for this cap")
                        }
                    }
                    // Revoke gets the shared end word, so it hides its button once the cap is
                    // revoked, expired or ended.
                    Revoke(feed, cap, close, api, scope)
                } else if (ev.agent != null && ev.agent.id.length <= 40) {
                    val a = ev.agent
                    ChiefButton(
                        {
                            feed.narrow(StreamScope(StreamScope.Kind.AGENT, a.id, a.title))
                        },
                        ButtonKind.QUIET,
                        true,
                    ) {
                        Text("Events for ${a.title}")
                    }
                }
                // This needs the loaded detail, so the button appears only after a read that has a
                // conversation, and only when a cap or an agent is shown.
                if (read?.detail?.conversation != null) {
                    ChiefButton({ open(Place.CONVERSATIONS) }, ButtonKind.SECONDARY, true) {
                        Text("Open the conversation")
                    }
                }
            }
            // The last press gone wrong: said aloud, never swallowed.
            val rv = cap?.let { feed.revokes[it.id] }
            if (rv is StreamRevoke.Failed) StreamNote(rv.error.message, StreamNoteTone.BAD)
        }
    }
}

/**
 * Who acted: the person, and the agent that acted for them.
 */
@Composable
private fun WhoLine(ev: StreamEvent, viewer: StreamViewer?) {
    val c = Chief.colors
    // The lead is "You" when the person is the viewer, else the person's title; with no person it
    // is the agent's title, else "Someone". For a person other than the viewer acting through
    // agent A, the tail reads "Their agent A".
    val you = StreamWords.isViewer(ev.person, viewer)
    val lead = ev.person?.let { if (you) "You" else it.title } ?: (ev.agent?.title ?: "Someone")
    val tail = when {
        // With no person, the agent's title is already the lead, so the tail only says that the
        // agent is yours.
        ev.person == null -> "Your agent"
        ev.agent != null -> "${if (you) "Your" else "Their"} agent ${ev.agent.title}"
        else -> null
    }
    // The descendants are merged so a screen reader reads the avatars and both lines as one item.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        modifier = Modifier.semantics(mergeDescendants = true) {},
    ) {
        StreamEventAvatars(ev, viewer, c.bg)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            ChiefText(lead, ChiefType.uiStrong.at(14f), color = c.text)
            if (tail != null) {
                ChiefText(tail, ChiefType.small, color = c.textSecondary)
            }
        }
    }
}

/**
 * The event's facts, one labelled line each.
 */
@Composable
private fun Facts(
    ev: StreamEvent,
    read: StreamDetailRead?,
    close: String?,
) {
    // Each row appears only when its value exists, except Outcome, which always shows; the order
    // here is the order on screen.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ev.cap?.let { Fact("Cap") { CapRef(it.title) } }
        ev.key?.let { Fact("Connection") { Plain(it.title) } }
        ev.space?.let { Fact("Space") { Plain(it.title) } }
        val (word, tone) = StreamWords.outcome(ev)
        Fact("Outcome") { StatePill(word, tone) }
        turns(ev, read)?.let { Fact("Turns") { Plain(it) } }
        // The shared end word fills the Expires row, so "Revoked" or "Never" can appear under that
        // label.
        close?.let { Fact("Expires") { Plain(it) } }
        ev.date?.let { Fact("When") { Plain(StreamWords.full(it)) } }
    }
}

@Composable
private fun Fact(label: String, content: @Composable () -> Unit) {
    // The label column has a fixed 72 dp width so the values line up across all the rows.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(18.dp)) {
        ChiefText(
            label,
            ChiefType.small,
            color = Chief.colors.textMuted,
            modifier = Modifier.width(72.dp),
        )
        Box(Modifier.weight(1f)) { content() }
    }
}

@Composable
private fun Plain(text: String) {
    ChiefText(text, ChiefType.small, color = Chief.colors.text)
}

@Composable
private fun Prose(text: String) {
    ChiefText(text, ChiefType.small, color = Chief.colors.textSecondary)
}

/**
 * The cap as a reference: a soft pill on the accent.
 */
@Composable
private fun CapRef(title: String) {
    val c = Chief.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        modifier = Modifier
            .heightIn(min = 24.dp)
            .background(c.accentSoft, RoundedCornerShape(Tokens.Radius.sm))
            .padding(start = 6.dp, end = 8.dp),
    ) {
        PlaceIconView(
            PlaceIcon.of(ChiefIcon.CAP),
            color = c.accentText,
            size = 14.dp,
        )
        // The title wraps to at most two lines inside the pill.
        ChiefText(title, ChiefType.ui.at(13.5f), color = c.accentText, maxLines = 2)
    }
}

/**
 * What the cap allows: a spinner while its limits load, then each operation,
 * else a plain line saying where the limits are or that the cap no longer works.
 */
@Composable
private fun Allows(
    read: StreamDetailRead?,
    close: String?,
) {
    val c = Chief.colors
    val lim = read?.limits
    val ops = lim?.operations
    // Loading wins even if earlier limits exist, then the listed operations, then the end word,
    // then a pointer to Caps.
    when {
        read?.loading == true -> Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = c.textMuted,
                strokeWidth = 2.dp,
            )
            ChiefText(
                "Reading the cap's limits…",
                ChiefType.small,
                color = c.textSecondary,
            )
        }

        ops != null && ops.isNotEmpty() -> Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            ops.forEach { op ->
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                    PlaceIconView(
                        PlaceIcon.of(ChiefIcon.CHECK),
                        color = c.accentText,
                        size = Tokens.Size.iconSmall,
                    )
                    ChiefText(words(op), ChiefType.small, color = c.text, modifier = Modifier.weight(1f))
                }
            }
        }

        // These are the words ends gives for a cap that no longer works; a server state "expired"
        // becomes "Expired" and matches, while any other state falls through to the pointer.
        close in setOf("Revoked", "Expired", "Ended") ->
            Prose("Nothing now: this cap no longer works.")

        else -> Prose("Its limits are on the cap's page in Caps.")
    }
}

/**
 * One cap operation in words: what it does, else its name, marked when it writes.
 */
private fun words(operation: StreamCapLimits.Operation): String {
    // An empty or missing description falls back to the name, so an operation "send" in the write
    // category with no description reads "send (writes)".
    val s = operation.does?.takeIf { it.isNotEmpty() } ?: operation.op
    return if (operation.category == "write") "$s (writes)" else s
}

/**
 * Turns left: the read's or the event's remaining count, else No limit when
 * the cap's limits were read, else untold.
 */
private fun turns(ev: StreamEvent?, read: StreamDetailRead?): String? {
    // The count from the read's limits comes before the event's own count.
    val left = read?.limits?.turnsLeft ?: ev?.turnsLeft
    // A negative count counts as none: with limits read that gives "No limit", and without them
    // null, so the Turns row is hidden.
    if (left != null && left >= 0) return StreamWords.turnsLeft(left)
    return if (read?.limits != null) "No limit" else null
}

/**
 * When the cap ends: revoked here, its state when no longer active, its
 * expiry, or Never when its limits were read without one.
 */
private fun ends(
    feed: StreamFeed,
    ev: StreamEvent?,
    read: StreamDetailRead?,
): String? {
    // Without an event or a cap there is no end word, so the Expires row is hidden.
    ev ?: return null
    val cap = ev.cap ?: return null
    // A revoke that succeeded in this feed wins over the server state, which may not have caught
    // up yet.
    if (feed.revokes[cap.id] is StreamRevoke.Revoked) return "Revoked"
    val state = get(read?.detail?.cap, "state").string
    if (state != null && state != "active") {
        // Any state other than "active" is shown with its first letter in upper case, so "revoked"
        // becomes "Revoked".
        return state.replaceFirstChar { c -> c.uppercase() }
    }
    val exp = read?.limits?.expiresAt ?: get(read?.detail?.cap, "expiresAt").string
    // An expiry that ChiefTime.date gives no date for falls through to the last step.
    exp?.let { ChiefTime.date(it) }?.let { return StreamWords.ends(it) }
    // Limits that were read with no expiry mean the cap never ends, while an unread cap gives
    // null.
    return if (read?.limits != null) "Never" else null
}

/**
 * The run detail's first non-empty field among a few known keys.
 */
private fun runSummary(read: StreamDetailRead?): String? {
    val run = read?.detail?.run ?: return null
    // Keys are tried in this order and the first non-empty value wins; an empty summary with
    // reportOutcome "ok" gives "ok".
    for (key in listOf("summary", "reportOutcome", "outcome", "closedReason", "status")) {
        val text = get(run, key).string
        if (!text.isNullOrEmpty()) return text
    }
    return null
}

@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The section fills the width, so its eyebrow and content start at the same left edge as the
    // others.
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2), modifier = Modifier.fillMaxWidth()) {
        Eyebrow(title)
        content()
    }
}

/**
 * Revoke: a spinner while sending, a pill once revoked, else the button while
 * the cap still works and its id is short enough.
 */
@Composable
private fun Revoke(
    feed: StreamFeed,
    party: StreamParty,
    close: String?,
    api: ChiefApi,
    scope: CoroutineScope,
) {
    val c = Chief.colors
    // A Failed state and no state both show the button, so a failed revoke can be pressed again.
    when (feed.revokes[party.id]) {
        StreamRevoke.Sending -> CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = c.textMuted,
            strokeWidth = 2.dp,
        )

        StreamRevoke.Revoked ->
            StatePill("Revoked", PillTone.BAD)

        is StreamRevoke.Failed,
        null,
        -> if (close !in setOf("Revoked", "Expired", "Ended") && party.id.length <= 40) {
            // The press launches sendRevoke on the given scope, which records its progress in
            // feed.revokes for this cap's id.
            ChiefButton({ scope.launch { sendRevoke(feed, party, api) } }, ButtonKind.DANGER, true) {
                Text("Revoke")
            }
        }
    }
}
