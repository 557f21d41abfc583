/*
 * Shows the messages agents exchanged in sessions as a read-only list. MessagesList keeps the
 * selected MessageGroup in saveable state and builds a SessionMessagesModel for each group and
 * session. It loads that model from a LaunchedEffect, and again from the retry and "Show more"
 * buttons on a remembered coroutine scope; each message in the model is drawn by
 * SessionMessageRow. SessionMessagesPlace shows the list full screen for one session and drops
 * that scope when the reader picks "All messages". MessagesPlace shows the unscoped list inside
 * the MESSAGES place page.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.MessageDelivered
import ai.selrira.chief.client.places.MessageGroup
import ai.selrira.chief.client.places.SessionMessage
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.drawBehind
import ai.selrira.chief.guard.pointerInput
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.places.chat.ChatMarkdown
import ai.selrira.chief.places.stream.StreamWords
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlacePage
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageChip
import ai.selrira.chief.theme.ManageChips
import ai.selrira.chief.theme.ManageEmptyLine
import ai.selrira.chief.theme.ManageLink
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.FailedNote
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

/**
 * Messages — every message an agent exchanged across the team's sessions, delivery and reads
 * said in the Chief's own words. Read-only; "All messages" changes the subject, never the choice.
 */

// ---- one message ---------------------------------------------------------------------

@Composable
fun SessionMessageRow(api: ChiefApi, message: SessionMessage, divider: Boolean = true) {
    val c = Chief.colors
    val uriHandler = LocalUriHandler.current
    // Remembered per uriHandler and api, so recompositions reuse one lambda; it resolves a
    // server-relative path through api.server.url and hands the absolute URL to the platform URI
    // handler.
    val open = remember(uriHandler, api) { { path: String -> uriHandler.openUri(api.server.url(path).toString()) } }
    Column(
        Modifier.fillMaxWidth().padding(vertical = Tokens.Space.s3),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
    ) {
        val v = message.view
        // A message with no view still gets a row: only the fallback line and, when known, its
        // creation time, then return@Column skips every other part; the divider below the Column
        // is still drawn.
        if (v == null) {
            ChiefText("This message couldn't be read.", ChiefType.body, c.textMuted)
            message.createdAt?.let { ChiefText(StreamWords.time(it), ChiefType.small, c.textMuted) }
            return@Column
        }

        ChiefText(v.line, ChiefType.uiStrong, c.text, maxLines = 2)
        // The meta line turns to the warning color only when delivered is NO; any other delivery
        // value keeps secondary text.
        ChiefText(
            MessagesWords.meta(v.delivery, v.read, message.createdAt),
            ChiefType.small,
            if (v.delivered == MessageDelivered.NO) c.warning else c.textSecondary,
        )
        Column(
            Modifier.padding(top = Tokens.Space.s1),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            ChiefText("${v.said}:", ChiefType.small, c.textSecondary)
            // When MessagesWords.words gives a replacement text it is shown muted; when it gives
            // null the raw words are rendered as markdown, with null words treated as empty.
            val words = MessagesWords.words(v.words)
            if (words != null) {
                ChiefText(words, ChiefType.body, c.textMuted)
            } else {
                ChatMarkdown((v.words).orEmpty(), ChiefType.body)
            }
        }

        // drawBehind comes before the start padding, so the 2dp rule runs the full height at the
        // block's left edge while the reply text is indented by s3.
        v.reply?.let { reply ->
            val rule = c.lineStrong
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(top = Tokens.Space.s1)
                    .drawBehind {
                        val w = 2.dp.toPx()
                        drawLine(rule, Offset(0f, 0f), Offset(0f, size.height), w)
                    }
                    .padding(start = Tokens.Space.s3),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Reply text is muted when the reply has no words or only blanks.
                ChiefText(
                    MessagesWords.reply(reply),
                    ChiefType.body,
                    if (reply.words.isNullOrBlank()) c.textMuted else c.text,
                )
                // listOfNotNull drops a missing name or time, so both give "name · time", one
                // gives just that part, and neither gives an empty line.
                ChiefText(
                    listOfNotNull(reply.fromName, reply.at?.let(StreamWords::time)).joinToString(" · "),
                    ChiefType.small,
                    c.textSecondary,
                )
                // The extra-reply count sits inside the reply block, so moreReplies is never shown
                // when reply is null; it becomes a link only when there is a receipt to open.
                if (v.moreReplies > 0) {
                    val more = MessagesWords.moreReplies(v.moreReplies)
                    val receipt = v.receipt
                    if (receipt != null) {
                        ManageLink(more, onClick = { open(receipt) })
                    } else {
                        ChiefText(more, ChiefType.small, c.textSecondary)
                    }
                }
            }
        }

        // The handling pill and its optional note appear only when the message carries handling.
        v.handling?.let { h ->
            Box(Modifier.padding(top = Tokens.Space.s1)) {
                StatePill(h.words, PillTone.PLAIN)
            }
            h.note?.let { ChiefText(it, ChiefType.small, c.textSecondary) }
        }

        // The receipt target is at least Tokens.Size.target tall, so the small label stays easy to
        // tap.
        v.receipt?.let { receipt ->
            Box(
                Modifier
                    .heightIn(min = Tokens.Size.target)
                    .clickable(role = Role.Button) { open(receipt) },
                Alignment.CenterStart,
            ) {
                ChiefText("Receipt", ChiefType.small, c.accentText)
            }
        }
    }
    // Outside the Column, so unreadable messages are divided too; callers pass divider = false to
    // omit it.
    if (divider) HorizontalDivider(color = c.line)
}

// ---- the list -------------------------------------------------------------------------

/**
 * The messages — with a scope it is a session's own; `onAll` is how the reader leaves it, and
 * resets the paging once it is gone.
 */
@Composable
fun MessagesList(api: ChiefApi, scope: SessionMessagesScope?, onAll: (() -> Unit)?) {
    // A scoped list must be given onAll so its filter can be cleared; an unscoped list may pass
    // either.
    pre(scope == null || onAll != null) { "a filter can be cleared" }
    val c = Chief.colors
    val launcher = rememberCoroutineScope()
    // Saved across configuration changes, so the chosen chip survives recreation; it starts at
    // FIRST.
    var group by rememberSaveable { mutableStateOf(MessageGroup.FIRST) }
    // Keyed on group, api and the scope's session, so picking another chip or clearing the scope
    // (session becomes null) builds a fresh model and paging starts over; LaunchedEffect(model)
    // then loads each new model once and cancels the old model's load.
    val model = remember(group, api, scope?.session) {
        SessionMessagesModel(group, scope?.session)
    }
    LaunchedEffect(model) { model.load(api) }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    ) {
        ManageChips(
            MessageGroup.entries.map { g ->
                ManageChip(g.title, selected = g == group, onClick = { group = g })
            },
        )
        // The "only this session" line and its "All messages" link appear only while a scope is
        // set.
        if (scope != null && onAll != null) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ChiefText(MessagesWords.only(scope.name), ChiefType.small, c.textSecondary,
                    Modifier.weight(1f), maxLines = 2)
                ManageLink("All messages", onClick = onAll)
            }
        }
        // Retry runs on the composition's coroutine scope, not the effect, so it is cancelled only
        // when this list leaves composition.
        model.failure?.let { failure ->
            FailedNote("Messages couldn't be read: $failure", "Try again",
                onRecovery = { launcher.launch { model.load(api) } })
        }
        // Shown only while nothing has been read yet, so later "Show more" loads don't bring the
        // line back.
        if (model.loading && !model.read) {
            ChiefText("Reading messages…", ChiefType.small, c.textSecondary)
        }
        if (model.none) ManageEmptyLine(group.empty)

        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
            for (m in model.messages) SessionMessageRow(api, m)
        }
        // The button is disabled while loading, so a second page request can't start while one is
        // running.
        if (model.canShowMore) {
            ChiefButton(
                { launcher.launch { model.more(api) } },
                ButtonKind.SECONDARY,
                true,
                enabled = !model.loading,
            ) {
                ChiefText("Show more", ChiefType.uiStrong, c.text)
            }
        }
    }
}

/** A session's messages in their own full screen. */
@Composable
fun SessionMessagesPlace(api: ChiefApi, scope: SessionMessagesScope, backTitle: String, back: () -> Unit) {
    pre(backTitle.isNotBlank()) { "a way back" }
    val c = Chief.colors
    // Reset to the given scope whenever the caller passes a new one; the onAll lambda below sets
    // it to null, so this screen then lists all messages with the same header and back action.
    var shownScope by remember(scope) { mutableStateOf<SessionMessagesScope?>(scope) }
    // The system back gesture runs the same back action as the header.
    BackHandler(onBack = back)
    Column(
        Modifier
            .fillMaxSize()
            .background(c.bg)
            .statusBarsPadding()
            // Swallows every touch so none reaches what lies beneath this screen.
            .pointerInput(Unit) {
                // The loop ends only when the pointerInput coroutine is cancelled as the screen
                // leaves composition.
                awaitPointerEventScope {
                    while (true) awaitPointerEvent().changes.forEach { it.consume() }
                }
            },
    ) {
        AgentPageHeader("Messages", null, backTitle, back)
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(
                    start = Tokens.Space.s4,
                    top = Tokens.Space.s2,
                    end = Tokens.Space.s4,
                    bottom = Tokens.Space.s6,
                ),
        ) {
            // The trailing lambda is onAll, so the scoped list always has a way to clear its
            // filter.
            MessagesList(api, shownScope) { shownScope = null }
        }
    }
}

/** Messages — every message an agent exchanged across the team's sessions. */
@Composable
fun MessagesPlace(api: ChiefApi) {
    // Unscoped, so no onAll is needed and the "All messages" row never shows.
    PlacePage(Place.MESSAGES) { MessagesList(api, scope = null, onAll = null) }
}
