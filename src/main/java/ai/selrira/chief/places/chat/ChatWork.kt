/*
 * Draws the chat's views of a run of work and of a live turn, and the actions that go with them.
 * Most views first reduce their input to a WorkLine through WorkLines, then branch on its state,
 * its canStop flag and its steps. Taps launch suspend calls on ChatThread, such as stop, retry and
 * run elsewhere, in a coroutine scope. The thread's stoppingWork and retryingWork sets disable or
 * relabel those controls while a call is pending. Local toggles live in remembered state keyed by
 * the work, result or details key, so they start over when a different item takes the same place.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.WorkProgressClock
import ai.selrira.chief.client.places.ConversationWork
import ai.selrira.chief.client.places.PrivateWorkResult
import ai.selrira.chief.client.places.ThreadTurn
import ai.selrira.chief.client.places.WaitingQuestion
import ai.selrira.chief.client.places.WorkAnswer
import ai.selrira.chief.client.places.WorkLine
import ai.selrira.chief.client.places.WorkLineState
import ai.selrira.chief.client.places.WorkLines
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.HaloMark
import ai.selrira.chief.theme.StatePill

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Turn states a run card is shown for.
val TURN_RUN_CARD_STATES =
    setOf("queued", "claimed", "starting", "accepted", "running", "stopping", "unknown")

/**
 * What a live turn on this device is doing. Shows the output as it streams in below the quiet
 * progress line; the words come from WorkLines, the same ones the pinned line shows.
 */
@Composable
fun ChatTurnRunCard(
    turn: ThreadTurn,
    stop: (() -> Unit)?,
    clock: WorkProgressClock?,
    fresh: Boolean = false,
) {
    val colors = Chief.colors

    // Null when no clock is supplied; the same value feeds the line, the status words and the
    // timing words, so all three read one instant per composition.
    val now = clock?.now()
    // fresh is passed straight through to WorkLines.ofTurn; this card does nothing else with it.
    val line = WorkLines.ofTurn(turn, fresh, now)

    // An "unknown" turn shows no progress of its own.
    val unknown = turn.state == "unknown"

    // Two parts stacked in order: a progress area, chosen by the line's state, and below it any
    // streamed output.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the WORKING state gets the compact single line with a fold and a side Stop button;
        // every other state, including waiting ones, goes through QuietWork below.
        if (line.state == WorkLineState.WORKING) {
            // One line says what's being worked on; the steps, status and timing are a disclosure.
            Row(
                Modifier.fillMaxWidth().padding(start = CHAT_WORDS_INSET),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Headline choice: doing, unless it starts with "waiting on ", then lastStep, then
                // the last entry of steps. With doing = "waiting on review", lastStep = null and
                // steps = ["fetch", "build"], the result is "build". If all three are absent, null
                // goes to ChatWorkFoldWords.working.
                val working = line.doing
                    ?.takeIf { !it.startsWith("waiting on ") }
                    ?: line.lastStep
                    ?: line.steps.lastOrNull()
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // stateKey is built from the turn id, so each turn gets its own key for the
                    // fold.
                    ChatDisclosure(
                        ChatWorkFoldWords.working(working),
                        stateKey = "turn-run-${turn.id}",
                    ) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Inside the fold: the steps, then the optional status sentence, then
                            // the place and timing line.
                            QuietSteps(line.steps)
                            TurnRunWords.status(turn, now)?.let {
                                ChiefText(it, ChiefType.small, colors.textSecondary)
                            }
                            // Joins whichever of the place words and the timing words are present
                            // with " · ". When both are null the text is empty, and it is still
                            // passed to ChiefText.
                            val where = listOfNotNull(TurnRunWords.where(turn), turn.progress?.timingWords(now)).joinToString(" · ")
                            ChiefText(where, ChiefType.small.at(12f), colors.textMuted)
                        }
                    }
                }
                // Stop appears only when the caller supplied a stop action and the line reports
                // the work can be stopped. Both conditions must hold.
                if (stop != null && line.canStop) {
                    Box(
                        Modifier
                            .heightIn(min = TOUCH)
                            .clickable(onClickLabel = "Stop this work", role = Role.Button, onClick = stop)
                            .padding(horizontal = Tokens.Space.s2),
                        contentAlignment = Alignment.Center,
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                            ChiefIconView(ChiefIcon.STOP, colors.textSecondary, size = 12.dp)
                            ChiefText("Stop", ChiefType.small.at(13f), colors.textSecondary)
                        }
                    }
                }
            }
        } else {
            // For an "unknown" turn the progress is replaced by null, so QuietWork gets no
            // progress to time. Stop is dropped when the line cannot stop, and the detail can only
            // be expanded when there are steps to show.
            QuietWork(
                line,
                turn.progress.takeIf { !unknown },
                clock,
                stop = stop.takeIf { line.canStop },
                expandable = line.steps.isNotEmpty(),
                detail = {
                    QuietSteps(line.steps)
                    TurnRunWords.status(turn, now)?.let { ChiefText(it, ChiefType.small, colors.textSecondary) }
                    if (turn.state == "queued") {
                        // The waiting notice is shown only while the turn is still queued.
                        turn.record.waitingNotice?.let { ChiefText(it, ChiefType.small, colors.text) }
                    }
                },
                chips = listOf(TurnRunWords.where(turn)),
                footer = {
                    turn.progress?.takeIf { !unknown }?.let { ChiefText(it.timingWords(now), ChiefType.mono.at(11f), colors.textMuted) }
                    if (stop != null && line.canStop) {
                        // The warning is shown only next to a real stop action, under the same
                        // condition as the Stop button in the WORKING branch.
                        ChiefText("Stops now: nothing more goes out.", ChiefType.small, colors.textSecondary)
                    }
                },
            )
        }
        // Streamed output goes below either progress branch once any text has arrived; an empty
        // partial draws nothing.
        if (turn.partial.isNotEmpty()) {
            ChatMarkdown(turn.partial)
        }
    }
}

/** The pinned line for a live run in this thread; tapping it opens the run. */
@Composable
fun ChatWorkPinned(
    work: ConversationWork,
    chat: ChatModel,
    thread: ChatThread,
    open: () -> Unit,
) {
    // Work that is not live gets no pinned line at all.
    if (!work.live) return
    val colors = Chief.colors
    val scope = chat.scope
    // Owner check: it decides whether Stop calls stopWork or stopSharedWork.
    val mine = chat.me == work.ownerId
    val progressClock = chat.api?.progressClock
    // The line keeps moving between reports: the clock is read again once a second.
    val now = remember(work.id) { mutableStateOf(progressClock?.now()) }
    // The loop runs until the composable leaves the composition or work.id changes. Each write to
    // now recomposes this view and rebuilds the line from the new time.
    LaunchedEffect(work.id) {
        while (true) {
            delay(1_000)
            now.value = progressClock?.now()
        }
    }
    // The line is rebuilt from the latest clock reading on every tick, so the head words and the
    // head clock move even when no new report arrives.
    val line = WorkLines.of(work, chat.me, now.value)
    Row(
        Modifier
            .fillMaxWidth()
            .background(colors.surface, RoundedCornerShape(Tokens.Radius.md))
            .clickable(onClickLabel = "Show the run", role = Role.Button, onClick = open)
            .padding(horizontal = Tokens.Space.s3, vertical = Tokens.Space.s1),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        HaloMark(size = 16.dp)
        ChiefText(line.who, ChiefType.uiStrong.at(14f), colors.text, maxLines = 1)
        // Takes the remaining width; the accent colour marks the WAITING_ON_YOU state.
        ChiefText(
            WorkLines.headWords(line),
            ChiefType.small.at(13f),
            if (line.state == WorkLineState.WAITING_ON_YOU) colors.accentText else colors.textSecondary,
            Modifier.weight(1f),
            maxLines = 1,
        )
        // The clock text is optional; when headClock returns null the row keeps its other parts
        // and shows no time.
        WorkLines.headClock(line)?.let {
            ChiefText(it, ChiefType.mono.at(12f).tabular(), colors.textMuted, maxLines = 1)
        }
        if (line.canStop) {
            // While a stop request for this work is pending, the button is disabled and reads
            // "Stopping…", so repeated taps are ignored.
            val stopping = work.id in thread.stoppingWork
            Box(
                Modifier
                    .heightIn(min = TOUCH)
                    .clickable(
                        enabled = !stopping,
                        onClickLabel = "Stop this work",
                        role = Role.Button,
                        onClick = { scope.launch { if (mine) thread.stopWork(work) else thread.stopSharedWork(work) } },
                    )
                    .padding(horizontal = Tokens.Space.s2),
                contentAlignment = Alignment.Center,
            ) {
                ChiefText(
                    if (stopping) "Stopping…" else "Stop",
                    ChiefType.small.at(13f),
                    colors.textSecondary,
                )
            }
        } else {
            // When the work cannot be stopped, the same slot offers Dismiss instead, which asks
            // the thread to drop the pin.
            QuietLink("Dismiss", action = { thread.dismissWorkPin(work) })
        }
    }
}

/** A marker showing that the run continues further down; tapping it shows where. */
@Composable
fun ChatWorkContinued(open: () -> Unit) {
    // The whole text is the tap target; it only forwards the tap to the caller's open action.
    ChiefText(
        "Continued below",
        ChiefType.small,
        Chief.colors.textSecondary,
        Modifier
            .padding(horizontal = Tokens.Space.s3)
            .clickable(onClickLabel = "Show where this run continues", role = Role.Button, onClick = open),
    )
}

/** The run's card in its conversation. */
@Composable
fun ChatWorkCard(
    work: ConversationWork,
    chat: ChatModel,
    thread: ChatThread,
    privateConversation: Boolean = false,
    pinned: Boolean = false,
) {
    val colors = Chief.colors
    val scope = chat.scope
    // All three toggles are keyed by work id. The steps list starts open in a private conversation
    // and closed everywhere else.
    val showingRequestDetails = remember(work.id) { mutableStateOf(false) }
    val choosingComputer = remember(work.id) { mutableStateOf(false) }
    val showingSteps = remember(work.id) { mutableStateOf(privateConversation) }
    // Both bottom sheets sit outside the card's column. Each is closed by setting its own flag
    // back to false.
    if (choosingComputer.value) {
        ModalBottomSheet(onDismissRequest = { choosingComputer.value = false }) {
            ComputerChooserSheet(colors, chat, choosingComputer, work, scope, thread)
        }
    }
    if (showingRequestDetails.value) {
        ModalBottomSheet(onDismissRequest = { showingRequestDetails.value = false }) {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(Tokens.Space.s4),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                horizontalAlignment = Alignment.Start,
            ) {
                ChiefText("Request details", ChiefType.body, colors.text)
                // Values are the user's own input -- selectable.
                work.requestDetails.forEach { detail ->
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        ChiefText(detail.label, ChiefType.small, colors.textSecondary)
                        // Each detail's value is wrapped for selection; only the label outside it
                        // is plain text.
                        SelectionContainer { RequestDetailBody(detail, colors) }
                    }
                }
                ChiefButton({ showingRequestDetails.value = false }, ButtonKind.QUIET, true) { ButtonText("Close") }
            }
        }
    }
    val mine = chat.me == work.ownerId
    // The outcome folds into an expandable detail unless any one of these holds: the viewer owns a
    // private result, the conversation is private, the card is pinned, or the work does not fold
    // when done. For example, the owner of a work with a privateResult gets foldCompletion =
    // false.
    val foldCompletion =
        !(
            (mine && work.privateResult != null) ||
                privateConversation || pinned || !work.foldsWhenDone
            )
    // The shared result: find the delivered chat message on the loaded page.
    val posted = if (privateConversation) {
        null
    } else {
        work.delivery?.messageId?.let { id ->
            thread.page?.messages?.firstOrNull { it.id.equals(id, ignoreCase = true) }?.text
        }
    }
    val openPlace = LocalOpenPlace.current
    val progressClock = chat.api?.progressClock
    // Computed once per composition; unlike the pinned line, this card sets up no timer of its
    // own.
    val line = WorkLines.of(work, chat.me, progressClock?.now())
    val log = work.log
    // True when the log's outcome repeats the posted message or, for the owner, the private
    // result. The detail then hides the answer words so the same text does not appear twice.
    val detailsDuplicateAnswer =
        ConversationWork.repeatsPosted(log?.outcome?.text, posted) ||
            (mine && ConversationWork.repeatsPosted(log?.outcome?.text, work.privateResult?.text))
    val stopping = work.id in thread.stoppingWork
    // Absent exactly when there is nothing to stop.
    val stop: (() -> Unit)? = when {
        !line.canStop -> null
        mine -> {{ scope.launch { thread.stopWork(work) } }}
        else -> {{ scope.launch { thread.stopSharedWork(work) } }}
    }
    // Also counts a WORKING line that names something it waits on, and not only WAITING_ON_YOU.
    val waiting = line.state == WorkLineState.WAITING_ON_YOU ||
        (line.state == WorkLineState.WORKING && line.waitingOn != null)
    val compact = chatCompact()
    val meta = WorkLines.metaWords(line)
    // The "all steps" link appears only when the log has lines, earlier steps, or an outcome; an
    // empty or missing log gives null.
    val allSteps =
        if (log != null && (log.lines.isNotEmpty() || log.earlier > 0 || log.outcome != null)) {
            WorkLines.allStepsWords(line.stepCount)
        } else {
            null
        }
    val answerThread = if (privateConversation) null else thread.answerThreadOf(work)
    // A separate answer thread takes precedence: when one exists, no inline answer words are
    // built.
    val answer = if (answerThread != null) null else WorkLines.answerWords(log?.outcome?.text)
    val toggleSteps = { showingSteps.value = !showingSteps.value }
    // A compact layout shows the task unless the line waits on you; otherwise it shows the last
    // step. For lastStep = "Build", that reads "Last step: Build"; with no last step the result is
    // null.
    val task = if (compact && line.state != WorkLineState.WAITING_ON_YOU) {
        line.task
    } else {
        line.lastStep?.let { "Last step: $it" }
    }
    // Each entry pairs words with an optional tap action, and null entries drop out. The task
    // appears only while waiting, and the steps link (which toggles showingSteps) only when the
    // completion does not fold. Meta words are hidden when the view is both waiting and compact,
    // and waitingWords only in WAITING_FOR_COMPUTER.
    val lines = listOfNotNull(
        task?.takeIf { waiting }?.let { it to null },
        allSteps?.takeIf { !foldCompletion }?.let { it to toggleSteps },
        meta?.takeIf { !(waiting && compact) }?.let { it to null },
        work.waitingWords?.takeIf { line.state == WorkLineState.WAITING_FOR_COMPUTER }?.let { it to null },
    )

    Column(Modifier.fillMaxWidth()) {
        // The card can be expanded exactly when the completion folds.
        QuietWork(
            line,
            work.progress,
            progressClock,
            stop = stop,
            stopping = stopping,
            expandable = foldCompletion,
            detail = {
                QuietSteps(WorkLines.realSteps(log).map { it.text })
                if (answerThread != null) {
                    // The answer thread's first part is the link text and the second is the place
                    // opened on tap.
                    QuietLink(answerThread.first, action = { openPlace(answerThread.second) })
                } else if (answer != null && !detailsDuplicateAnswer) {
                    ChiefText(answer, ChiefType.small, colors.text)
                }
                if (showingSteps.value) {
                    // The full log lines show only after the steps link is toggled on; they come
                    // after the real steps and the answer.
                    log?.let { QuietSteps(it.lines.map { step -> step.text }) }
                }
            },
            footer = {
                lines.forEach { (words, tap) ->
                    if (tap != null) QuietLink(words, action = tap) else ChiefText(words, ChiefType.small, colors.textSecondary)
                }
                if (mine && !privateConversation) {
                    QuietLink("View progress and chat", action = { chat.openWork(work, thread) })
                }
                if (mine && !privateConversation && work.sourceMessageId != null) {
                    QuietLink("Reply in this chat", action = { thread.composer.reply(work) })
                }
                if (mine && work.canMove) {
                    // Moving the run is disabled while a stop request for it is pending.
                    QuietLink("Run it elsewhere", !stopping, action = { choosingComputer.value = true })
                }
                if (mine && work.canStop && !work.live) {
                    QuietLink(
                        if (stopping) "Requesting Stop…" else "Stop",
                        !stopping,
                        action = { scope.launch { thread.stopWork(work) } },
                    )
                }
                if (mine && work.delivery?.retryable == true) {
                    QuietLink("Retry sharing", action = { scope.launch { thread.retrySharing(work) } })
                }
                if (mine && work.live && !work.computerLost) {
                    // A retry is offered only for live work whose computer is not lost and that
                    // has a retry turn. It is disabled and relabelled while that turn id is in
                    // retryingWork.
                    work.retryTurnId?.let { turnId ->
                        val retrying = turnId in thread.retryingWork
                        QuietLink(
                            if (retrying) "Retrying…" else "Retry",
                            !retrying,
                            action = { scope.launch { thread.retryWork(work, turnId) } },
                        )
                    }
                }
                if (mine && work.requestDetails.isNotEmpty()) {
                    QuietLink("Request details", action = { showingRequestDetails.value = true })
                }
                listOfNotNull(
                    work.placement,
                    work.watchersWords(mine),
                    work.levelName,
                    if ((work.questions?.replyReceivedCount ?: 0) > 0) "Reply received" else null,
                    if (work.questions?.let { it.openCount > 0 && it.replyReceivedCount == 0 } == true) {
                        "Waiting for a reply."
                    } else {
                        null
                    },
                    work.deliveryWords,
                    work.deliveryIssueWords?.takeIf { mine },
                    if (mine && work.questions?.linkage == "unknown") {
                        "The saved question\u2019s public linkage is unavailable."
                    } else {
                        null
                    },
                    work.waitingWords?.takeIf { line.state != WorkLineState.WAITING_FOR_COMPUTER },
                    work.updateDetail
                        ?.takeIf { privateConversation && mine }
                        ?.words(work.deviceLabel ?: "your computer"),
                    work.interruptionNote?.takeUnless { work.computerLost },
                    if (log == null) {
                        // Shown only without a log. It is formatted as day, short month and
                        // 24-hour time in the device's zone and locale, with a fixed sentence when
                        // no activity time exists.
                        work.lastActivityAt?.let {
                            "Last observed " + DateTimeFormatter
                                .ofPattern("d MMM, HH:mm", Locale.getDefault())
                                .format(it.atZone(ZoneId.systemDefault()))
                        } ?: "No recent activity observed yet."
                    } else {
                        null
                    },
                    if (privateConversation) {
                        "New input queues on this same machine after the current turn settles. " +
                            "Only a separately selected reply returns to the shared thread."
                    } else {
                        null
                    },
                    thread.workNotes[work.id],
                    if (mine && work.canStop) "Stops now: nothing more goes out." else null,
                ).forEach { ChiefText(it, ChiefType.small, colors.textSecondary) }
                // The reported outcome, unless the log already carries it or the chat repeats it.
                WorkLines.answerWords(work.taskOutcome)
                    ?.takeIf { log?.outcome == null && !ConversationWork.repeatsPosted(it, posted) }
                    ?.let { reported ->
                        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            ChiefText("Reported outcome", ChiefType.mono.at(11f), colors.textSecondary)
                            // Selectable, like the request details, so the reported text can be
                            // copied.
                            SelectionContainer { ChiefText(reported, ChiefType.small, colors.text) }
                        }
                    }
            },
        )
    }
}

/** A private result: who it is shared with, and the result itself behind an open/close button. */
@Composable
fun ChatPrivateResult(result: PrivateWorkResult) {
    // Keyed by the result, so a different result starts closed.
    val showing = remember(result) { mutableStateOf(false) }
    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        ChiefText(result.sharing, ChiefType.small, Chief.colors.textSecondary)
        ChiefButton({ showing.value = !showing.value }, ButtonKind.QUIET, true) {
            ButtonText(if (showing.value) "Close private result" else "Open private result")
        }
        // The result body is composed only while it is open.
        if (showing.value) ChatMarkdown(result.text)
    }
}

/** A run card: headline with its state pill, a context line, optional open action and extra content,
 *  the body, and a "Details" disclosure keyed by [detailsKey]. */
@Composable
fun ChatRunCard(
    headline: String,
    pill: String,
    tone: PillTone,
    live: Boolean,
    context: String,
    detailsKey: String,
    onOpen: (() -> Unit)? = null,
    extra: (@Composable () -> Unit)? = null,
    body: @Composable () -> Unit,
    details: @Composable () -> Unit,
) {
    // The key must not be empty, since it also keys the Details toggle below.
    pre(detailsKey.isNotEmpty()) { "a run card is keyed" }
    val colors = Chief.colors
    val type = ChiefType
    val space = Tokens.Space
    // The Details toggle resets when detailsKey changes.
    val showingDetails = remember(detailsKey) { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = space.s3, vertical = space.s2),
        verticalArrangement = Arrangement.spacedBy(space.s3),
        horizontalAlignment = Alignment.Start,
    ) {
        // The header row is clickable only when onOpen is given; otherwise an empty Modifier is
        // chained in.
        Row(
            Modifier
                .fillMaxWidth()
                .then(
                    onOpen?.let {
                        Modifier.clickable(onClickLabel = "View progress and chat with Chief", role = Role.Button, onClick = it)
                    } ?: Modifier,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(space.s3),
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                ChatRunHeadline(headline, pill, tone, live)
                ChiefText(context, type.small, colors.textMuted)
                if (onOpen != null) {
                    ChiefText("View progress and chat", type.small, colors.textMuted)
                }
            }
            if (onOpen != null) {
                ChiefIconView(ChiefIcon.CHEVRON, colors.textSecondary, size = Tokens.Size.iconSmall)
            }
        }
        // Fixed order: header, optional extra, body, then the Details button with its details
        // beneath it.
        extra?.invoke()
        body()

        // The state description reports "Expanded" or "Collapsed" to accessibility services,
        // matching the chevron's rotation.
        ChiefButton(
            { showingDetails.value = !showingDetails.value },
            ButtonKind.QUIET,
            true,
            modifier = Modifier.semantics { stateDescription = if (showingDetails.value) "Expanded" else "Collapsed" },
        ) {
            ChiefIconView(
                ChiefIcon.CHEVRON,
                colors.textSecondary,
                size = Tokens.Size.iconSmall,
                modifier = Modifier.rotate(if (showingDetails.value) 90f else 0f),
            )
            ButtonText("Details")
        }
        if (showingDetails.value) details()
    }
}

/** The run card's headline: who, and the state pill beside it. */
@Composable
fun ChatRunHeadline(
    headline: String,
    pill: String,
    tone: PillTone,
    live: Boolean,
) {
    // Both the headline and the pill text must not be empty.
    pre(headline.isNotEmpty() && pill.isNotEmpty()) { "a run card names who and its state" }
    val colors = Chief.colors
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        ChiefText(headline, ChiefType.uiStrong.at(14f), colors.text, Modifier.weight(1f))
        StatePill(pill, tone, live)
    }
}

/** A run whose computer was lost: names the loss and offers to run it elsewhere or retry. */
@Composable
fun ChatWorkLost(
    work: ConversationWork,
    canRunElsewhere: Boolean,
    thread: ChatThread,
) {
    // Nothing is drawn unless the work carries loss words.
    val lostWords = work.lostWords ?: return
    val colors = Chief.colors
    // Uses its own coroutine scope rather than the chat model's.
    val scope = rememberCoroutineScope()
    // The live machine name, if it is a real one.
    val machine = work.deviceLabel.takeUnless { it.isNullOrBlank() || it == "Chief" }
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2), horizontalAlignment = Alignment.Start) {
        ChiefText(lostWords, ChiefType.small, colors.textSecondary)
        val retryTurnId = work.retryTurnId
        // The online alternative counts only when the caller allows running elsewhere.
        val elsewhere = work.elsewhere?.takeIf { canRunElsewhere }
        // Nothing is offered unless running elsewhere is allowed and there is either an online
        // alternative or a turn to retry.
        if (canRunElsewhere && (elsewhere != null || retryTurnId != null)) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                verticalArrangement = Arrangement.Center,
            ) {
                // With an online alternative, the text names it; otherwise it describes a generic
                // move to another computer or the cloud.
                ChiefText(
                    elsewhere?.let { "Your other computer, ${it.label}, is online." }
                        ?: "Chief can run it on another computer that can take it, or in the cloud.",
                    ChiefType.small,
                    colors.textMuted,
                )
                // An online alternative takes precedence over a generic retry, and its button is
                // disabled while a stop request is pending. The generic retry is disabled while
                // its turn is being retried.
                if (elsewhere != null) {
                    ChiefButton(
                        { scope.launch { thread.runElsewhere(work, elsewhere) } },
                        ButtonKind.SECONDARY,
                        true,
                        enabled = work.id !in thread.stoppingWork,
                    ) { ButtonText("Run on ${elsewhere.label}") }
                } else if (retryTurnId != null) {
                    ChiefButton(
                        { scope.launch { thread.retryWork(work, retryTurnId) } },
                        ButtonKind.SECONDARY,
                        true,
                        enabled = retryTurnId !in thread.retryingWork,
                    ) { ButtonText("Run on a computer") }
                }
                // Retrying on the named machine sits beside either button and needs both a retry
                // turn and a real machine name.
                if (retryTurnId != null && machine != null) {
                    ChiefButton(
                        { scope.launch { thread.retryOnMachine(work, retryTurnId) } },
                        ButtonKind.SECONDARY,
                        true,
                        enabled = retryTurnId !in thread.retryingWork,
                    ) { ButtonText("Run on $machine") }
                }
            }
        }
        // The thread's note for this work shows even when no action is offered.
        thread.workNotes[work.id]?.let { ChiefText(it, ChiefType.small, colors.textSecondary) }
    }
}

/**
 * Resolves the question a waiting line answers. It returns null when the line's answer is not a
 * Reply.
 */
fun waitingQuestionOf(line: WorkLine, thread: ChatThread): WaitingQuestion? {
    val reply = line.answer as? WorkAnswer.Reply ?: return null
    // The thread's questions are searched by a case-insensitive id. When none matches, a question
    // is built from the reply and the line, with fallback wording when the line carries no
    // question.
    val question = thread.questions.firstOrNull { it.id.equals(reply.waitId, ignoreCase = true) }
        ?: WaitingQuestion(
            reply.waitId,
            reply.ownerId,
            reply.messageId,
            null,
            line.question ?: "It asked you something in this conversation.",
            null,
            line.who,
            line.who,
            line.mine,
            reply.revision,
        )
    // A disagreeing question would mean the reply addressed one wait and answered another.
    check(
        ContractKind.POSTCONDITION,
        question.id.equals(reply.waitId, ignoreCase = true) &&
            question.ownerId.equals(reply.ownerId, ignoreCase = true),
    ) { "the wait the line names" }
    return question
}
