package ai.selrira.chief.places.chat

import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.client.places.DirectoryAgent
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.Palette
import androidx.compose.ui.graphics.Color
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ai.selrira.chief.diagnostics.HeroPerf
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.places.firstsession.FirstSessionCardView
import ai.selrira.chief.places.firstsession.FirstTeamCard
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.EmptyState
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import ai.selrira.chief.places.spaces.SpaceDiscussionRef
import ai.selrira.chief.places.spaces.catchUpWords
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.ThreadMessage
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.PeopleMap
import ai.selrira.chief.theme.FacePerson
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import ai.selrira.chief.client.places.ThreadReference
import ai.selrira.chief.client.places.ThreadWorking
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import ai.selrira.chief.client.places.ChatMention
import ai.selrira.chief.client.places.ConversationWork
import ai.selrira.chief.client.places.ThreadTurn
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import java.util.Locale
import ai.selrira.chief.client.places.SharedWorkReply
import ai.selrira.chief.guard.drawBehind
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import ai.selrira.chief.places.spaces.catchUpRef
import ai.selrira.chief.theme.lowShadow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import kotlinx.coroutines.delay

val GROUP_GAP = 12.dp
val GROUPED_GAP = 2.dp
val MEDIA_MOST = 400.dp

/** Ask statuses after which a session's ask is over. */
val SESSION_ASK_ENDED = setOf("finished", "replied", "failed", "interrupted", "stood_down")

@Composable
internal fun HeaderMenu(
    chat: ChatModel, thread: ChatThread, listening: ChatListeningModel?,
    onPeople: () -> Unit, onOpenSheet: (HeaderSheet) -> Unit,
) {
    val theme = Chief.colors
    // The menu's open flag survives recomposition. Every entry clears it before acting, so the
    // menu closes even when the action is launched in the background.
    var open by remember { mutableStateOf(false) }
    Box {
        // An icon-only button, so the "More" content description is its only spoken label. TOUCH
        // sets the tap area, not the icon size.
        Box(
            Modifier.size(TOUCH)
                .clickable(role = Role.Button) { open = true }
                .semantics { contentDescription = "More" },
            contentAlignment = Alignment.Center,
        ) { ChiefIconView(ChiefIcon.MORE, theme.text) }
        // Tapping outside the menu or pressing back clears the same flag that each entry clears.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }, modifier = Modifier.background(theme.surface)) {
            // Agent entries only for a conversation that isn't shared and has a live agent row.
            if (!thread.shared) {
                val agent = chat.agentRowFor(thread.id)
                if (agent != null) {
                    DropdownMenuItem(
                        text = { Text(agentOpenLabel(agent, theme), color = theme.text) },
                        onClick = {
                            open = false
                            chat.onLink?.invoke("chief://agents/${agent.agentId}")
                        },
                    )
                    // Wake entry; disabled while another agent is being woken.
                    if (!agent.paused) {
                        DropdownMenuItem(
                            text = { Text(agentActionLabel(agent, theme), color = theme.text) },
                            onClick = {
                                open = false
                                chat.scope.launch { openAgentChat(chat, agent) }
                            },
                            enabled = chat.wakingAgent == null,
                        )
                    }
                }
            }
            DropdownMenuItem(
                text = { Text(findLabel(theme), color = theme.text) },
                onClick = { open = false; thread.finding = true },
            )
            DropdownMenuItem(
                text = {
                    Text(runLabel(theme), color = theme.text)
                },
                onClick = {
                    open = false
                    chat.scope.launch { runThreadAction(thread) }
                },
            )
            DropdownMenuItem(
                text = {
                    Text(peopleLabel(theme), color = theme.text)
                },
                onClick = { open = false; onPeople() },
            )
            DropdownMenuItem(
                text = { Text(historyLabel(theme), color = theme.text) },
                onClick = { open = false; onOpenSheet(HeaderSheet.HISTORY) },
            )
            // Without a listening model there are no modes to show, so the entry is left out
            // rather than disabled.
            if (listening != null) {
                DropdownMenuItem(
                    text = { Text(modesLabel(theme), color = theme.text) },
                    onClick = { open = false; onOpenSheet(HeaderSheet.MODES) },
                    trailingIcon = {
                        Box(Modifier.size(7.dp).clip(CircleShape)
                            .background(enabledDot(listening, theme, theme.textMuted)))
                    },
                )
            }
            DropdownMenuItem(
                text = { Text(shareMemoryLabel(theme), color = theme.text) },
                onClick = { open = false; onOpenSheet(HeaderSheet.SHARE_MEMORY) },
            )
            // Ask for access — shared conversations only.
            if (thread.shared) {
                DropdownMenuItem(
                    text = {
                        Text(requestAccessLabel(theme), color = theme.text)
                    },
                    onClick = { open = false; onOpenSheet(HeaderSheet.REQUEST_ACCESS) },
                )
            }
            DropdownMenuItem(
                text = { Text(recoverLabel(theme), color = theme.text) },
                onClick = { open = false; chat.scope.launch { recoverThread(thread) } },
            )
            if (thread.recoveryCount > 0 || thread.discardedCount > 0) {
                // Review recovered and discarded entries; not while recording voice.
                DropdownMenuItem(
                    text = { Text(reviewLabel(thread, theme), color = theme.text) },
                    onClick = { open = false; thread.reviewingRecoveries = true },
                    enabled = !thread.composer.recordingVoice,
                )
            }
            // Row actions only for a conversation that has a sidebar row.
            chat.sidebarRowFor(thread.id)?.let { live ->
                ConversationActionItems(
                    chat, live,
                    { open = false },
                    { chat.focus = ChatModel.Focus.LIST },
                )
            }
        }
    }
}

// -- the header menu's words and actions ---------------------------------------------------------

internal fun agentOpenLabel(agent: DirectoryAgent, theme: Palette): String = "Open @${agent.handle}"

internal fun agentActionLabel(agent: DirectoryAgent, theme: Palette): String = "Wake @${agent.handle}"

internal fun findLabel(theme: Palette): String = "Find in conversation"

internal fun runLabel(theme: Palette): String = "Check for new messages"

internal fun peopleLabel(theme: Palette): String = "People"

internal fun historyLabel(theme: Palette): String = "Chapters & working memory"

internal fun modesLabel(theme: Palette): String = "Your Chief here"

internal fun shareMemoryLabel(theme: Palette): String = "Share memory"

internal fun requestAccessLabel(theme: Palette): String = "Request access"

internal fun recoverLabel(theme: Palette): String = "Recover drafts"

internal fun reviewLabel(thread: ChatThread, theme: Palette): String {
    val count = thread.recoveryCount + thread.discardedCount
    return if (count == 1) "Review 1 draft" else "Review $count drafts"
}

/** The mode dot: the accent while Chief listens, [off] otherwise. */
internal fun enabledDot(listening: ChatListeningModel, theme: Palette, off: Color): Color =
    if (listening.mode == "listening") theme.accent else off

/** Wakes the agent behind the conversation and opens its chat. */
internal suspend fun openAgentChat(chat: ChatModel, agent: DirectoryAgent) = chat.wakeAgent(agent)

/** Reads the conversation again from the server. */
internal suspend fun runThreadAction(thread: ChatThread) = thread.refresh()

/** Looks for drafts of this conversation kept elsewhere. */
internal suspend fun recoverThread(thread: ChatThread) = thread.recover()

// Top of a chat thread: the earlier-messages control, private notice, work card,
// load and failure states, and the first-session area.
@Composable
fun ThreadTop(model: ChatModel, thread: ChatThread, named: Boolean) {
  val C = Chief.colors
  val scope = model.scope
  Column(
    verticalArrangement = Arrangement.spacedBy(Tokens.Space.S4),
    horizontalAlignment = Alignment.Start,
  ) {
    if (thread.page?.before != null) {
      if (thread.earlierReadError != null) {
        ChiefText("Earlier messages couldn\u2019t load. Retry below.", ChiefType.small, color = C.textSecondary)
      }
      Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        ChiefButton(
          onClick = {
            scope.launch { thread.loadEarlier() }
          },
          ButtonKind.QUIET,
          true,
          enabled = !thread.loadingEarlier,
        ) { ButtonText(if (thread.loadingEarlier) "Loading…" else if (thread.earlierReadError != null) "Retry earlier messages" else "Load earlier") }
      }
    }
    // The private notice shows only at the very start of history (no earlier cursor), in a
    // non-shared thread with no agent row.
    if (!thread.shared && thread.page != null && thread.page?.before == null && model.agentRowFor(thread.id) == null) {
      ChatPrivateNotice()
    }
    thread.privateWork?.let { ChatWorkCard(it, model, thread, pinned = true) }
    // Transient history errors are never shown here, only lasting ones.
    if (thread.page != null && !thread.historyReadTransient && thread.historyReadError != null) {
      ChatNote(
        "This conversation couldn't refresh. ${thread.historyReadError}",
        tone = NoteTone.WARN,
        action = "Try again",
        onAction = {
          thread.refreshedThread = null
        },
      )
    }
    val state = thread.loadState
    when {
      // Branch order matters because the first match wins. The placeholder shows only while
      // nothing at all is available: no page and no pushed content.
      state is ChatThread.LoadState.Loading && thread.page == null && thread.pushed == null ->
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
          ChatPatient("placeholder-thread") { ChatProgress("Opening the conversation…") }
        }
      // A failure shows only when no page exists. Once a page is loaded, a failed load falls
      // through to the branches below.
      state is ChatThread.LoadState.Failed && thread.page == null ->
        LaunchedEffect(Unit) { HeroPerf.mark("placeholder-thread-failed") }.let {
          ChatNote(
            "This conversation can't load right now. ${state.message}",
            tone = NoteTone.WARN,
            action = "Try again",
            onAction = {
              thread.loadState = ChatThread.LoadState.Loading
              thread.loadWatchdogFired = false
            },
          )
        }
      named && thread.page != null -> {
        val dm = model.firstSession.session?.invite
        val team = model.firstSession.session?.team
        val firstDm = !thread.shared && thread.id == model.defaultId
        val card = model.firstSessionCard(thread)
        // The team card needs both the invite and the team, and is hidden at the "task" step.
        val dmTeamCardShowing = firstDm && model.firstSession.session?.card?.step != "task" && dm != null && team != null
        if (dmTeamCardShowing) {
          Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Box(Modifier.widthIn(max = Tokens.Width.conversation), contentAlignment = Alignment.TopStart) {
              FirstTeamCard(model.firstSession, dm, team, open = model::follow)
            }
          }
        } else if (card != null) {
          FirstSessionCardView(model.firstSession, card, thread.composer::writeDraft, model::follow)
        } else {
          EmptyState(
            icon = ChiefIcon.CHAT,
            title = "Say anything",
            message = if (thread.shared) "Write to them here. Your Chief joins in when you ask it to." else "Ask Chief, or tell one of your agents what to do. What needs you shows up here as a card.",
          )
        }
      }
    }
  }
}

/**
 * Draws a rule ending in "New", plus a catch-up action for the discussion when ref is given.
 */
@Composable
fun ChatNewLine(model: ChatModel, ref: SpaceDiscussionRef?) {
    val colors = Chief.colors
    val type = ChiefType
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        // The rule and the word read as one thing.
        Row(
            Modifier.weight(1f).semantics(mergeDescendants = true) {},
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            // Weight makes the rule take whatever width "New" and the catch-up label leave, so it
            // shortens once the label appears.
            Box(
                Modifier.weight(1f)
                    .height(Tokens.Border.hairline)
                    .background(colors.accent),
            )
            ChiefText("New", type.small.at(12f), color = colors.accentText, maxLines = 1)
        }
        // With no ref there is nothing to catch up on, so only the rule and "New" show.
        if (ref != null) {
            ChiefText("·", type.small.at(12f), color = colors.textMuted, maxLines = 1)
            // Computed once so the visible label and the spoken description always match.
            val words = catchUpWords(model, ref)
            // Tappable catch-up label, disabled while a catch-up is running.
            Box(
                Modifier.heightIn(min = TOUCH)
                    .clickable(
                        enabled = model.catchingUp == null,
                        role = Role.Button,
                        onClick = { model.catchUp(ref) },
                    )
                    .semantics {
                        contentDescription = words
                    },
                contentAlignment = Alignment.CenterStart,
            ) {
                ChiefText(words, type.uiStrong.at(12.5f), color = colors.accentText, maxLines = 1)
            }
        }
    }
}

/**
 * Reading controls for the chat list: the jump-to-latest button and the
 * people jump pill, laid out in one row.
 */
@Composable
fun ChatReadingControls(
    model: ChatModel,
    thread: ChatThread,
    listState: LazyListState,
    messages: List<ThreadMessage>,
    people: FacePerson,
    peopleMap: PeopleMap,
    wide: Boolean,
    panelWidth: Dp,
) {
    val reading = thread.reading
    // Messages are passed as a State rather than used as a remember key, so a new list does not
    // rebuild the derived state and computeTargets still gets the current list.
    val latestMessages = rememberUpdatedState(messages)
    val me = model.me
    // People targets exist only in the wide layout; narrow layouts always get null here.
    val targets = if (wide) {
        // Recreated only when one of these keys changes; otherwise derivedStateOf recomputes as
        // the states it reads change, and recomposes only when the result differs.
        val live by remember(listState, reading, me, people, peopleMap) {
            derivedStateOf { computeTargets(listState, latestMessages.value, me, people, peopleMap) }
        }
        // No pill when there is nothing above or below to jump to.
        live.takeIf { it.above != null || it.below != null }
    } else {
        null
    }

    // Nothing to show while following the latest messages with no people jumps.
    if (reading.following && targets == null) return
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.S4, vertical = Tokens.Space.S1),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
    ) {
        // The weighted box keeps its space even when empty, so the pill stays at the row's end.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
            // Compact when sharing a narrow row with the people jumps.
            if (!reading.following) {
                JumpToLatest(chat = model, thread = thread, shortLabel = targets != null && panelWidth < 480.dp)
            }
        }
        if (targets != null) {
            val scope = rememberCoroutineScope()
            // first needs an older page (page.before); last needs newer messages beyond this page
            // (newerBeyond). Otherwise they stay null.
            val page = thread.page
            // Paging past either end only works from a real (uuid) message id.
            val first = page?.messages?.firstOrNull()?.id?.takeIf { page?.before != null && ChatApi.isUuid(it) }
            val last = page?.messages?.lastOrNull()?.id?.takeIf { thread.newerBeyond && ChatApi.isUuid(it) }
            // Past either end of the page, the next person's message is looked for in the pages
            // beyond; a target on the page is brought into view.
            ChatPeopleJumpPill(
                targets = targets,
                self = people,
                selfName = me,
                map = peopleMap,
                earlier = first?.let { id -> { scope.launch { thread.jumpHuman(id, earlier = true) } } },
                later = last?.let { id -> { scope.launch { thread.jumpHuman(id, earlier = false) } } },
                modifier = Modifier.widthIn(max = panelWidth * 0.42f),
                land = { target -> reading.review("m-${target.message.id.lowercase()}") },
            )
        }
    }
}

/**
 * One secondary button per askOwner option, each with a lock icon, followed by the thread's note
 * for this message. An empty option list shows only the note.
 */
@Composable
fun ChatAskOwner(message: ThreadMessage, thread: ChatThread) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.S1), horizontalAlignment = Alignment.Start) {
        for (option in message.askOwner) {
            // Keyed on option so each button keeps its own stable click handler.
            ChiefButton(
                onClick = remember(scope, thread, message, option) {
                    { scope.launch { thread.askOwner(message.id, option) } }
                },
                kind = ButtonKind.SECONDARY,
                true,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S1)) {
                    ChiefIconView(ChiefIcon.LOCK, tint = colors.text, size = 12.dp)
                    ButtonText(option.words)
                }
            }
        }
        // Note left on the thread for this message after asking the owner.
        val note = thread.askOwnerNotes[message.id]
        if (note != null) {
            ChiefText(note, style = ChiefType.small, color = colors.textSecondary)
        }
    }
}

/**
 * The person turns before and after the first message row in view, found by the rows' keys
 * ("m-<id>"). Rows whose bottom edge is within 4px of the top count as gone.
 */
private fun computeTargets(
    listState: LazyListState,
    messages: List<ThreadMessage>,
    me: String?,
    self: FacePerson,
    map: PeopleMap?,
): PeopleJumpTargets {
    val layout = listState.layoutInfo
    val inView = layout.visibleItemsInfo
        .filter { it.offset + it.size > layout.viewportStartOffset + 4 }
        .mapNotNull { (it.key as? String)?.takeIf { key -> key.startsWith("m-") }?.removePrefix("m-") }
    val anchor = inView.firstNotNullOfOrNull { id ->
        messages.indexOfFirst { it.id.equals(id, ignoreCase = true) }.takeIf { it >= 0 }
    } ?: return PeopleJumpTargets(null, null)
    fun target(at: Int): PeopleJumpTarget {
        val message = messages[at]
        return PeopleJumpTarget(message, speakerName(ChatSpeaker.of(message, me, self, map)), message.at?.let { ChatTimes.clock(it) })
    }
    val before = (anchor - 1 downTo 0).firstOrNull { ChatPeopleJumps.isPerson(messages[it]) }
    val after = (anchor + 1 until messages.size).firstOrNull { ChatPeopleJumps.isPerson(messages[it]) }
    return PeopleJumpTargets(before?.let(::target), after?.let(::target))
}

// The MessageCarries composable draws one message's extras: the group reply
// panel, work progress, voice context, routing, access and ask-owner rows,
// and staff actions.
@Composable
internal fun MessageCarries(
    model: ChatModel, thread: ChatThread, message: ThreadMessage, speaker: ChatSpeaker,
    working: ThreadWorking?,
    onRetry: (String) -> Unit, onRequestReply: (String) -> Unit,
    /** Opens a source the reply names; null leaves its chips without an action. */
    openSource: ((ThreadReference) -> Unit)? = null,
) {
    val scope = model.scope
    // The group's contributions: one tap opens them in a dialog.
    message.groupReply?.let { group ->
        var reviewing by remember(message.id) { mutableStateOf(false) }
        // The reviewing flag is remembered per message id, so a row reused for another message
        // starts with the dialog closed.
        TextButton(onClick = { reviewing = true }) {
            ChiefText(
                "Agent responses · ${group.coverage}", ChiefType.small,
                color = Chief.colors.textSecondary
            )
        }
        if (reviewing) {
            // Tapping outside the dialog and tapping Close both clear the same flag.
            AlertDialog(
                onDismissRequest = { reviewing = false },
                confirmButton = { TextButton(onClick = { reviewing = false }) { ChiefText("Close") } },
                dismissButton = group.primary?.let { id -> { TextButton(onClick = { reviewing = false; scope.launch { thread.reveal(id) } }) { ChiefText("Go to the reply") } } },
                title = { ChiefText("Agent responses") },
                text = {
                    // Lazy so a long group review composes only what is visible.
                    LazyColumn {
                        // Contributions are addressed by index, so the list must not change size
                        // while the dialog is composed.
                        items(group.contributions.size) { index ->
                            val contribution = group.contributions[index]
                            ChiefText("${contribution.name} · ${contribution.state}", ChiefType.small, color = Chief.colors.text)
                        }
                    }
                }
            )
        }
    }
    // Work progress is hidden once shown for this message, or while waiting
    // for a device without a known wait.
    val shownWork = working?.takeUnless {
        thread.workShown(message.id) || (it.phase == "waiting_for_device" && it.wait == null)
    }
    // The pill appears only when work survives the filter above, and cancelling it acts on the
    // whole thread.
    shownWork?.let {
        // A tap brings the request's message into view.
        ChatRequestPill(it, model.api?.progressClock) {
            it.messageId?.let { id -> scope.launch { thread.reveal(id) } }
        }
    }
    // Shared messages count as agent answers only when they name an agent.
    val answersAsAgent = message.role == ThreadMessage.Role.ASSISTANT ||
        (message.role == ThreadMessage.Role.SHARED && message.agent != null)
    // The original message is only offered when it is on the loaded page.
    val originalId = message.evidence.originalMessageId
        ?.takeIf { id -> thread.page?.messages?.any { it.id == id } == true }
    // Request-reply is offered only for an agent's answer in a non-shared thread that names an
    // agent slug and that the thread cannot already reply to. Otherwise the callback is null.
    // "Exact lines" brings the original message into view; "Review confirmation" asks the agent
    // to answer again in a thread that cannot reply to it yet.
    ChatVoiceContext(
        message.evidence,
        onOpenSource = openSource,
        onOpenProject = null,
        lines = originalId?.let { id -> { scope.launch { thread.reveal(id) } } },
        confirm = if (answersAsAgent && !thread.shared && message.evidence.agentSlug != null && !thread.canReply(message)) {
            { thread.requestReply(message) }
        } else null,
    )
    // Routing is hidden while the author still has to pick a recipient for a
    // correctable choice.
    message.chiefRouting
        ?.takeUnless { routing ->
            working?.choice?.let { it.kind == "author" && routing.state == "needs_recipient" && routing.canCorrect } == true
        }
        ?.let { routing -> ChatChiefRouting(message, routing, thread, model) }
    // One access row is drawn per entry, and none when the list is empty.
    message.access.forEach { ChatMessageAccess(it) }
    // Open ask-owner items, or a saved note for this message.
    if (message.askOwner.isNotEmpty() || thread.askOwnerNotes[message.id] != null) {
        ChatAskOwner(message, thread)
    }
    // Session runs mentioned in the user's own message in a shared thread.
    if (speaker is ChatSpeaker.Me && thread.shared && message.sessionMentions.isNotEmpty()) {
        ChatSessionRuns(message, thread)
    }
    // On the user's own message: a staff pause page of the form
    // `/agents/{uuid}` offers that agent's chat and desk; any other page
    // offers a generic answer and ask-again.
    if (speaker is ChatSpeaker.Me) {
        message.staffPausePage?.let { pause ->
            val slug = pause.removePrefix("/agents/").takeIf { pause.startsWith("/agents/") && ChatApi.isUuid(it) }?.lowercase()
            Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.CenterVertically) {
                if (slug != null) {
                    // Both primary staff buttons stay disabled while any agent is waking, so a
                    // second wake cannot start on top of it.
                    ChiefButton(
                        { scope.launch { model.openAgentConversation(slug) } },
                        ButtonKind.SECONDARY,
                        true,
                        enabled = model.wakingAgent == null
                    ) { ChiefText("Open chat") }
                    TextButton(onClick = { model.onLink?.invoke("chief://agents/$slug") }) { ChiefText("Desk") }
                } else {
                    ChiefButton({ model.api?.let { api -> model.onLink?.invoke(api.server.origin + pause) } }, ButtonKind.SECONDARY, true, enabled = model.wakingAgent == null) {
                        ChiefText("Answer")
                    }
                    TextButton(onClick = { onRequestReply(message.text) }) { ChiefText("Ask again") }
                }
            }
        }
    }
    // Without a pause page, the user's own message may carry a staff card.
    if (speaker is ChatSpeaker.Me && message.staffPausePage == null) {
        message.staffCard?.let { cardId ->
            TextButton(onClick = { model.openCardLink(cardId) }) { ChiefText("Open state card") }
        }
    }
    // Receipts for the message's directed recipients.
    if (message.directedIds.isNotEmpty()) GroupReceiptButton(message.directedIds, thread.directedReceipts)
}

internal fun openYourChief(state: MutableState<HeaderSheet>) {
    state.value = HeaderSheet.YOUR_CHIEF
}

/**
 * The action that answers a turn's continuation with the text of the
 * user message it replied to, or null in a shared conversation or when
 * the turn carries no continuation.
 */
internal fun continuation(thread: ChatThread, turn: ThreadTurn): (() -> Unit)? {
    if (thread.shared || turn.record.continuation == null) return null
    // The text is empty when the page is not loaded or the replied-to message is absent.
    val text = thread.page?.messages.orEmpty().firstOrNull { it.id == turn.userMessageId }?.text.orEmpty()
    return { thread.composer.prepareContinuation(turn, text) }
}

/**
 * Scroll the chat list the minimum distance that brings the message's
 * row into view. A row not among the visible items is scrolled to
 * directly. List positions are one past the item's index.
 */
internal suspend fun keepRowInView(list: LazyListState, items: List<ChatItem>, messageId: String) {
    pre(ChatApi.isUuid(messageId)) { "a message row is named by its id" }
    // Ids are matched without regard to case.
    val turn = items.indexOfFirst { it is ChatItem.Message && it.message.id.equals(messageId, ignoreCase = true) }
    if (turn < 0) return
    val info = list.layoutInfo
    // List position is the item index plus one.
    val row = info.visibleItemsInfo.firstOrNull { it.index == turn + 1 }
    if (row == null) { list.animateScrollToItem(turn + 1); return }
    // Top and bottom exclude content padding, so a row under the padding counts as out of view.
    val top = info.viewportStartOffset + info.beforeContentPadding
    val bottom = info.viewportEndOffset - info.afterContentPadding
    val below = (row.offset + row.size) - bottom
    when {
        // When the row sticks out below, scroll by whichever is smaller: the overflow, or its
        // distance from the top. A row taller than the viewport then stops with its top edge at
        // the top. With top 0 and bottom 600, a row at offset 100 of size 900 overflows by 400 but
        // scrolls only 100.
        below > 0 -> list.animateScrollBy(minOf(below, row.offset - top).toFloat())
        // A row cut off above is scrolled down by its negative offset until its top meets the
        // visible top.
        row.offset < top -> list.animateScrollBy((row.offset - top).toFloat())
    }
}

/**
 * The speaker's name and an action that adds an @mention of the
 * message's author to the composer, or null when there is no one to
 * mention. Only in shared conversations, and never for the user's own
 * turns or the Chief's.
 */
internal fun mentionOf(
    thread: ChatThread, composer: ChatThread.Composer, message: ThreadMessage,
    speaker: ChatSpeaker, chiefId: String?
): Pair<String, () -> Unit>? {
    if (!thread.shared) return null
    if (speaker is ChatSpeaker.Me || speaker is ChatSpeaker.Chief) return null
    // The author id is lowercased with the root locale so the comparison with chiefId does not
    // depend on the device language.
    val userId = message.authorId?.lowercase(Locale.ROOT) ?: return null
    val participant = thread.participants.firstOrNull { it.userId.equals(userId, true) }
    val agent = message.agent
    val choice = if (agent != null) {
        // A "Chief" agent posting under the Chief's own id is the Chief itself, so there is no one
        // to mention.
        if (agent.equals("Chief", ignoreCase = true) && userId == chiefId?.lowercase(Locale.ROOT)) return null
        // the agent may be named with or without its leading "@"
        val handle = "@" + agent.removePrefix("@")
        participant?.let { owner ->
            owner.agents
                ?.firstOrNull {
                    // An agent called "Chief" matches the owner's agent of kind "assistant", not
                    // an agent with that name.
                    if (agent.equals("Chief", ignoreCase = true)) it.kind == "assistant"
                    else (it.name == agent || it.name == handle
                          || it.handle == agent || it.handle == handle)
                }
                ?.takeIf { it.acceptsMessages }
                ?.let { ChatPeopleWords.choice(it, owner) }
        }
    } else {
        // With no matching participant, the author name is used only when it is not blank and the
        // author id is a UUID.
        participant?.let { ChatPeopleWords.choice(it) }
            ?: message.authorName?.takeIf { it.isNotBlank() && ChatApi.isUuid(userId) }
                ?.let { ChatMentionChoice(ChatMention.person(userId), it) }
    }
    return choice?.let { speakerName(speaker) to { composer.mention(it) } }
}

/** The sheet listing who is here, with the Chief's listening row and find. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatHereSheet(
    title: String,
    faces: List<FacePerson>,
    people: Int,
    agents: Int,
    listening: ChatListeningModel?,
    openPeople: () -> Unit,
    find: () -> Unit,
    dismiss: () -> Unit,
) {
    val colors = Chief.colors
    // Skipping the partial state makes the sheet open fully expanded.
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.surface,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Space.s4)
                .padding(bottom = Space.s6),
            verticalArrangement = Arrangement.spacedBy(Space.s1),
        ) {
            ChiefText(
                title,
                ChiefType.heading.at(22f),
                colors.text,
                Modifier
                    .padding(start = Space.s1)
                    .semantics { heading() },
                2,
            )
            ChatSheetSection("Here")
            ChatPeopleRow(faces, people, agents, openPeople)
            if (listening != null) ChatChiefRow(listening)
            ChatFindRow(find)
        }
    }
}

internal fun openHeaderMenu(state: MutableState<Boolean>) {
    state.value = true
}

internal fun SemanticsPropertyReceiver.describeHeaderMenu() {
    contentDescription = "More for this conversation"
}

internal fun closeHeaderMenu(state: MutableState<Boolean>) {
    state.value = false
}

/** Scroll the list to the row of the given work, when it has one. */
internal fun scrollToWork(
    scope: CoroutineScope, items: State<List<ChatItem>>, work: ConversationWork,
    list: LazyListState
) {
    val index = items.value
        .indexOfFirst { it.key == "w-${work.id}" }
    // Work with no row in the list leaves the scroll unchanged.
    if (index >= 0)
        scope.launch { list.animateScrollToItem(index + 1) }
}

internal fun noItems(): List<ChatItem> = emptyList()

/** Stores the position in the window as x, y. */
internal fun recordPosition(position: FloatArray, coordinates: LayoutCoordinates) {
    // The array must hold at least two elements.
    val inWindow = coordinates.positionInWindow()
    position[0] = inWindow.x
    position[1] = inWindow.y
}

internal fun closeFind(thread: ChatThread) {
    thread.finding = false
}

internal fun recordWidth(density: Density, state: MutableState<Dp>, size: IntSize) {
    // The width arrives in pixels and is stored in Dp for this density.
    state.value = with(density) { size.width.toDp() }
}

// Asks the thread to open.
internal fun requestThreadOpen(thread: ChatThread) {
    thread.requestOpen = true
}

// Starts a direct conversation with the agent in the model's scope.
internal fun startAgentChat(model: ChatModel, agent: DirectoryAgent) {
    model.scope.launch { model.openDirect(agent) }
}

// Opens the agent's page through the link handler.
internal fun openAgentPage(model: ChatModel, agent: DirectoryAgent) {
    model.onLink?.invoke("chief://agents/" + agent.agentId)
}

// Leaves the private work view and jumps to the message the shared reply points at.
internal fun openSharedReply(model: ChatModel, reply: SharedWorkReply) {
    model.closePrivateWork()
    model.openLink(reply.spaceId, reply.messageId, reply.discussionId)
}

internal fun clearThreadReference(state: MutableState<ThreadReference?>) {
    state.value = null
}

// Withdraws a pending request to open the thread.
internal fun cancelThreadOpen(thread: ChatThread) {
    thread.requestOpen = false
}

/**
 * Tints the background with the accent colour and fades it out over two seconds,
 * starting again whenever [key] changes.
 */
@Composable
fun Modifier.jumpTint(key: String): Modifier {
    val colors = Chief.colors
    // A new key gives a fresh Animatable at full strength, and LaunchedEffect(key) cancels the
    // previous fade, so each jump restarts the tint.
    val fade = remember(key) { Animatable(1f) }
    LaunchedEffect(key) {
        fade.animateTo(0f, tween(durationMillis = 2000, easing = LinearEasing))
    }
    return drawBehind {
        // Nothing is drawn once the fade reaches zero.
        if (fade.value > 0f) {
            // The fade scales the accent's own alpha: an accent alpha of 0.4 at fade 0.5 draws at
            // 0.2.
            drawRect(colors.accentSoft.copy(alpha = fade.value * colors.accentSoft.alpha))
        }
    }
}

// People jump targets for the list; the list counts as at rest when it cannot scroll either way.
internal fun jumpTargets(
    state: LazyListState,
    reading: ChatReading,
    me: String,
    person: FacePerson,
    map: PeopleMap,
    itemsState: State<List<ChatItem>>,
): PeopleJumpTargets {
    // A list whose content fits on screen is at rest. A longer list never is, even while idle.
    val atRest = !state.canScrollForward && !state.canScrollBackward
    return ChatPeopleJumps.targets(state.layoutInfo, itemsState.value, reading.highlighted, atRest, me, person, map)
}

/**
 * The load runs in the model's scope, so its lifetime follows the model, not the caller.
 */
internal fun loadEarlier(model: ChatModel, thread: ChatThread, from: String) {
    model.scope.launch { thread.loadEarlier(from) }
}

internal fun loadLater(model: ChatModel, thread: ChatThread, from: String) {
    model.scope.launch { thread.loadLater(from) }
}

/**
 * Ids of the messages whose rows, or folded runs, at least partly lie inside the viewport.
 */
fun visibleMessageIds(state: LazyListState, items: List<ChatItem>): Set<String> {
    val layout = state.layoutInfo
    // A row counts only if it overlaps the viewport by at least one pixel. With a viewport from 0
    // to 800, a row at offset -50 with size 60 counts, but one at -60 with size 60 does not. A
    // fold adds every id in its run.
    return items
        .filter { item ->
            (item is ChatItem.Message || item is ChatItem.Fold) &&
                layout.visibleItemsInfo.any { info ->
                    info.key == item.key &&
                        info.offset < layout.viewportEndOffset &&
                        info.offset + info.size > layout.viewportStartOffset
                }
        }
        .flatMap { item ->
            if (item is ChatItem.Fold) item.run.map { it.id } else listOf((item as ChatItem.Message).message.id)
        }
        .toSet()
}

// Reviews the jumped-to message and announces who wrote it and when.
internal fun jumpToPerson(reading: ChatReading, view: View, target: PeopleJumpTarget) {
    reading.review("m-" + target.message.id)
    view.announceForAccessibility(PeopleJumpWords.tag(target.name, target.time))
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun JumpToLatest(chat: ChatModel, thread: ChatThread, shortLabel: Boolean) {
  val colors = Chief.colors
  val words = ChatReading.jumpWords(thread.reading.newMessages, thread.reading.hasNewContent)
  // Offer a catch-up only when there are new messages.
  val catchUp = catchUpRef(chat, thread)
    .takeIf { thread.reading.newMessages > 0 }
  // FlowRow lets the catch-up pill wrap below the jump pill when both don't fit on one line.
  FlowRow(
    horizontalArrangement = Arrangement.spacedBy(Space.s2, Alignment.CenterHorizontally),
    verticalArrangement = Arrangement.spacedBy(Space.s1),
  ) {
    Row(
      modifier = Modifier
        .lowShadow(CircleShape, colors.dark)
        .background(colors.surface, CircleShape)
        .clickable(role = Role.Button) { thread.jumpToLatest() }
        .semantics { contentDescription = words }
        .heightIn(min = PILL_HEIGHT)
        .padding(horizontal = Space.s4, vertical = Space.s2),
      horizontalArrangement = Arrangement.spacedBy(Space.s2),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Chevron turned to point down.
      ChiefIconView(ChiefIcon.CHEVRON, tint = colors.accentText, size = 12.dp, modifier = Modifier.rotate(90f))
      // The short label drops the count, but the content description keeps the full words.
      ChiefText(if (shortLabel) ChatReading.jumpWords(0, false) else words, type = ChiefType.small, color = colors.text, maxLines = 1)
    }
    // With no new messages only the jump pill is shown.
    if (catchUp != null) {
      val catchUpText = catchUpWords(chat, catchUp)
      Box(
        modifier = Modifier
          .lowShadow(CircleShape, colors.dark)
          .background(colors.surface, CircleShape)
          // Disabled while a catch-up is in progress.
          .clickable(enabled = chat.catchingUp == null, role = Role.Button) { chat.catchUpPrivately(catchUp) }
          .semantics { contentDescription = catchUpText }
          .heightIn(min = PILL_HEIGHT)
          .padding(horizontal = Space.s4, vertical = Space.s2),
        contentAlignment = Alignment.Center,
      ) { ChiefText(catchUpText, type = ChiefType.small, color = colors.accentText, maxLines = 1) }
    }
  }
}

// Switch the input mode to keyboard.
@OptIn(ExperimentalComposeUiApi::class)
internal fun InputModeManager.keyboardMode() {
  requestInputMode(InputMode.Keyboard)
}

// Bring one row of the list into view: a short animated scroll when the row is near
// the visible rows, a jump otherwise.
internal suspend fun LazyListState.bringIntoView(index: Int) {
  pre(index >= 0) { "a row of the list" }
  val visible = layoutInfo.visibleItemsInfo
  // A row within two rows of the visible range counts as close. With rows 10 to 15 visible, index
  // 17 animates and index 18 jumps.
  val close = visible.isNotEmpty() &&
    index in (visible.first().index - 2)..(visible.last().index + 2)
  // An empty layout, such as before the first measure, always jumps.
  if (close) animateScrollToItem(index) else scrollToItem(index)
}

// Scroll until the row sits at the top of the viewport or the list can't scroll further,
// trying at most ten times.
internal suspend fun LazyListState.land(index: Int) {
  pre(index >= 0) { "a row of the list" }
  // After ten tries it returns without confirming the position.
  repeat(10) {
    scrollToItem(index)
    // Wait one frame so the position read next reflects the scroll just requested.
    withFrameNanos { }
    // Rows near the end of the list can never reach the top, so hitting the end of the scroll also
    // counts as landed.
    if ((firstVisibleItemIndex == index && firstVisibleItemScrollOffset == 0) || !canScrollForward) return
    // Give the layout a moment before trying again.
    delay(50)
  }
}
