/*
 * Draws a chat thread's current request (a ThreadWorking) in several forms: a row, a pill, a line
 * for a request waiting for a computer, a footer link, and a full bottom sheet. It also holds the
 * small suspend actions those views start. Each view takes the elapsed time from requestNow, which
 * ticks once a second, and turns state into text through ChatRequestWords. A tap launches a
 * coroutine in chat.scope that calls one helper, and the helper forwards to ChatThread
 * (retryRequest, stopRequest, clearAllWaiting, chooseRequestTask) or clears requestOpen. The quiet
 * links read thread.stoppingRequest to turn themselves off while a stop is running.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.WorkProgress
import ai.selrira.chief.client.WorkProgressClock
import ai.selrira.chief.client.places.AgentWait
import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.ThreadWorking
import ai.selrira.chief.client.places.WorkLines
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.firstsession.openInBrowser
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.HaloMark
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A request waiting for a computer: what was asked, how long it has waited,
 * and the links to move, cancel or clear it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatWaitingComputer(working: ThreadWorking, chat: ChatModel, thread: ChatThread, open: () -> Unit) {
    // The caller must pass only a request in the waiting_for_device phase; this check states that
    // precondition.
    pre(working.phase == "waiting_for_device") { "a request waiting for a computer" }

    val colors = Chief.colors
    // With no api or no progress clock, requestNow gives null; the line then carries no clock
    // words.
    val elapsed =
        working.elapsed(requestNow(chat.api?.progressClock))
    // Copied into a local val so that, after the null check below, the link lambdas can use it as
    // a non-null String.
    val messageId = working.messageId
    // The line is the computer-wait words, then a middle dot and the clock words when elapsed is
    // known, for example "<wait words> · <clock words>".
    val line =
        ChatRequestWords.computerWait(working) +
            (elapsed?.let { " · ${WorkLines.clockWords(it)}" }.orEmpty())

    Row(Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top) {
        Box(Modifier.padding(top = 2.dp)) {
            // The 2dp top padding lines the faded 16dp halo up with the first text line of the
            // top-aligned row.
            HaloMark(16.dp, Modifier.alpha(0.45f))
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The whole top row opens the request, and the links below keep their own taps.
            Row(Modifier.fillMaxWidth().clickable(onClickLabel = "Opens the request", role = Role.Button) { open() },
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                verticalAlignment = Alignment.CenterVertically) {
                // The question is held to one line, and the status line takes the remaining width
                // with up to two lines.
                ChiefText(working.asked, ChiefType.uiStrong.at(14f), colors.text, maxLines = 1)
                ChiefText(line, ChiefType.small.at(13f), colors.textSecondary,
                    modifier = Modifier.weight(1f), maxLines = 2)
            }
            // The links need a stoppable request with a known message id; otherwise the single
            // footer action is shown instead.
            if (working.stoppable && messageId != null) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.Center
                ) {
                    // Label, whether the link is the primary one, and its action.
                    val links = listOfNotNull<Triple<String, Boolean, () -> Unit>>(
                        Triple("Use another computer", true) {
                            chat.scope.launch {
                                useOtherComputer(thread, messageId, working)
                            }
                        },
                        Triple("Cancel", false) {
                            chat.scope.launch { cancelRequest(thread, messageId) }
                        },
                        working.deviceLabel?.let { name ->
                            Triple("Try $name again", false) {
                                chat.scope.launch {
                                    retryOnDevice(thread, messageId, working)
                                }
                            }
                        },
                        if (working.alsoWaiting > 0) {
                            // The count includes this request as well, so alsoWaiting = 2 shows
                            // "Clear all waiting (3)".
                            Triple("Clear all waiting (${working.alsoWaiting + 1})", false) {
                                chat.scope.launch { clearAllWaiting(thread) }
                            }
                        } else null
                    )
                    // A muted dot goes before every link except the first, so three links get two
                    // dots.
                    links.forEachIndexed { index, (label, primary, onClick) ->
                        if (index > 0) {
                            ChiefText(
                                "·",
                                ChiefType.small.at(13f),
                                colors.textMuted,
                                modifier = Modifier.align(Alignment.CenterVertically)
                            )
                        }
                        // Every link is turned off while the thread reports a stop in progress.
                        QuietLink(
                            label,
                            enabled = !thread.stoppingRequest,
                            accent = primary,
                            action = onClick
                        )
                    }
                }
            } else {
                // Shows Dismiss, Clear or Stop, or nothing, depending on the request's state.
                ChatRequestFooterAction(working, chat, thread)
            }
        }
    }
}

/**
 * A compact pill with the request's live line; tapping it opens the request.
 */
@Composable
fun ChatRequestPill(working: ThreadWorking, clock: WorkProgressClock?, open: () -> Unit) {
    val colors = Chief.colors
    // This is the same line the row uses, so the pill and the row read alike for the same request
    // and time.
    val line = ChatRequestWords.line(working, working.elapsed(requestNow(clock)))
    // The outer box gives the pill a TOUCH-high tap target while the drawn pill stays small. Its
    // description reads the live line and then the hint.
    Box(
        modifier = Modifier
            .heightIn(min = TOUCH)
            .clickable(role = Role.Button, onClick = open)
            .semantics { contentDescription = "$line. Opens the request." },
        contentAlignment = Alignment.Center
    ) {
        // Background, border and padding sit on the text itself, so the pill outline fits the text
        // and not the taller tap box.
        ChiefText(
            line,
            ChiefType.small.at(12f),
            colors.accentText,
            modifier = Modifier
                .background(colors.surface, CircleShape)
                .border(Tokens.Border.hairline, colors.accentLine, CircleShape)
                .padding(horizontal = Tokens.Space.s2, vertical = 2.dp),
            maxLines = 1
        )
    }
}

/**
 * What the assistant is waiting for, optionally in its own words, and a link
 * that opens the approval page in the browser when there is one.
 */
@Composable
fun ChatRequestWait(wait: AgentWait, showWords: Boolean = true) {
    val colors = Chief.colors
    val context = LocalContext.current

    Column {
        // The sheet passes false here because it shows its own reason text above this block.
        if (showWords) {
            ChiefText(
                wait.words,
                ChiefType.small,
                colors.textSecondary
            )
        }
        // The browser link appears only when the wait carries an approval URL.
        wait.approvalUrl?.let { url ->
            Box(
                modifier = Modifier
                    .heightIn(min = TOUCH)
                    .clickable(
                        onClickLabel = "Opens in the browser",
                        role = Role.Button
                    ) { openInBrowser(context, url) },
                contentAlignment = Alignment.CenterStart
            ) {
                ChiefText(
                    "See what it asks to run",
                    ChiefType.small,
                    colors.accentText
                )
            }
        }
    }
}

/**
 * The current time from [clock], refreshed while the lifecycle is at least
 * started; null without a clock.
 */
@Composable
fun requestNow(clock: WorkProgressClock?): Instant? {
    // remember is keyed on clock, so a new clock resets the value. The first reading is taken at
    // once, so the first frame has a time before any tick.
    var now by remember(clock) { mutableStateOf(clock?.now()) }
    val lifecycle = LocalLifecycleOwner.current
    // The effect is keyed on clock and lifecycle, so a change of either starts a new loop.
    LaunchedEffect(clock, lifecycle) {
        // repeatOnLifecycle runs the loop only while at least STARTED and cancels it below that,
        // so nothing ticks in the background. The loop starts again on return.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                // Each write to now, once a second, recomposes every caller that reads it. With a
                // null clock, now stays null.
                delay(1_000)
                now = clock?.now()
            }
        }
    }
    return now
}

/**
 * The request as one tappable row: its mark, its live line and the quoted
 * request.
 */
@Composable
fun ChatRequestRow(working: ThreadWorking, clock: WorkProgressClock?, open: () -> Unit) {
    val colors = Chief.colors
    val line = ChatRequestWords.line(working, working.elapsed(requestNow(clock)))
    // Runs of whitespace, including newlines, become one space and the text is trimmed, so "fix\n
    // the build " becomes " · “fix the build”". With no request, asked is null and nothing is
    // appended.
    val asked = working.request?.let { " · “" + it.text.replace(Regex("\\s+"), " ").trim() + "”" }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TOUCH)
            .clickable(role = Role.Button, onClick = open)
            .semantics(mergeDescendants = true) {
                contentDescription = "$line${asked.orEmpty()}. Opens the request."
            },
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RequestMark(working)
        Text(
            buildAnnotatedString {
                withStyle(SpanStyle(color = colors.text, fontWeight = FontWeight.SemiBold)) {
                    append(line)
                }
                if (asked != null) append(asked)
            },
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            color = colors.textSecondary,
            style = ChiefType.small.text
        )
        ChiefIconView(ChiefIcon.CHEVRON, colors.textMuted, 12.dp)
    }
}

/**
 * A clock while the request waits for a device, a check or an answer; the
 * halo otherwise.
 */
@Composable
fun RequestMark(working: ThreadWorking) {
    when {
        // Any of the three cases shows the clock. Any other phase, including a working request,
        // shows the plain halo.
        working.phase == "waiting_for_device" || working.phase == "checking" || working.wait != null ->
            ChiefIconView(ChiefIcon.CLOCK, Chief.colors.textSecondary, 16.dp)
        else -> HaloMark(16.dp)
    }
}

/**
 * One quiet link that stops, clears or dismisses the request; nothing when the
 * request has neither a message nor progress.
 */
@Composable
fun ChatRequestFooterAction(working: ThreadWorking, chat: ChatModel, thread: ChatThread) {
    // Without a message id and without progress there is nothing to act on, so nothing is drawn.
    if (working.messageId == null && working.progress == null) return
    // Only a flagged request whose id is a UUID counts as stoppable. stopOrDismissRequest applies
    // the same test, so the label and the action always agree.
    val stoppable = working.stoppable && working.messageId.let { it != null && ChatApi.isUuid(it) }
    val waiting = working.waiting || working.phase == "choosing"
    // Not stoppable gives "Dismiss". Stoppable and waiting or choosing gives "Clear". Stoppable
    // and running gives "Stop".
    val label = if (!stoppable) "Dismiss" else if (waiting) "Clear" else "Stop"
    QuietLink(
        label,
        enabled = !thread.stoppingRequest,
        action = { chat.scope.launch { stopOrDismissRequest(thread, working) } }
    )
}

/**
 * The open request in a bottom sheet: its title, the quoted request, why it
 * waits, and every action on it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatRequestSheet(
    chat: ChatModel,
    thread: ChatThread,
    working: ThreadWorking,
    messageId: String,
    done: () -> Unit
) {
    // The sheet must be opened with the same non-empty message id that the request carries.
    pre(messageId.isNotEmpty() && messageId == working.messageId) { "the open request's own message" }

    val colors = Chief.colors
    val elapsed = working.elapsed(requestNow(chat.api?.progressClock))
    // When the request counts as stuck, "Use another computer" below becomes the primary button.
    val stuck = ChatRequestWords.stuck(working, elapsed)
    // skipPartiallyExpanded opens the sheet fully. A swipe or an outside tap calls done without
    // the closeRequest step that "Keep watching" runs.
    ModalBottomSheet(
        onDismissRequest = done,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.bg
    ) {
        // The column scrolls so that long request text and many task buttons still fit.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(Tokens.Space.s5),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4)
        ) {
            ChiefText(
                ChatRequestWords.title(working, elapsed),
                ChiefType.heading.at(18f),
                colors.text,
                modifier = Modifier.semantics { heading() }
            )

            working.request?.let { asked ->
                Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
                    // The question can be selected and copied.
                    SelectionContainer {
                        ChiefText(asked.text, ChiefType.body, colors.text)
                    }
                    ChiefText(
                        ChatRequestWords.asked(asked),
                        ChiefType.small.at(12f),
                        colors.textMuted
                    )
                }
            }
            val reason = ChatRequestWords.reason(working, elapsed)
            // An agent wait counts as waiting even when the waiting flag is false.
            val waiting = working.waiting || working.wait != null
            // The block shows when there is a reason, or when the request waits and its elapsed
            // time is known. The waiting time line needs both.
            if (reason != null || waiting && elapsed != null) {
                Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
                    if (reason != null) {
                        ChiefText(reason, ChiefType.small, colors.textSecondary)
                    }
                    // Only the approval link is shown here; the words are left out.
                    working.wait?.let { ChatRequestWait(it, showWords = false) }
                    if (waiting && elapsed != null) {
                        ChiefText(
                            "Waiting ${WorkProgress.durationWords(elapsed)}",
                            ChiefType.small.at(12f),
                            colors.textMuted
                        )
                    }
                }
            }
            // How many other requests are waiting too.
            ChatRequestWords.also(working.alsoWaiting)?.let { line ->
                ChiefText(line, ChiefType.small, colors.textSecondary)
            }

            Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                // Task choices are shown only when the choice belongs to this user. Each task
                // button sends the task's own message id.
                val choice = working.choice?.takeIf { it.mine }
                if (choice != null) {
                    choice.tasks.forEach { task ->
                        ChiefButton(
                            onClick = { chat.scope.launch { runChoiceTask(thread, messageId, task) } },
                            kind = ButtonKind.SECONDARY,
                            enabled = true,
                            content = { Text(task.text) }
                        )
                    }
                    ChiefButton(
                        onClick = { chat.scope.launch { chooseOtherComputer(thread, messageId) } },
                        kind = ButtonKind.SECONDARY,
                        enabled = true,
                        content = { Text("Choose a different computer") }
                    )
                    choice.chooseBy?.let { by ->
                        ChiefText(
                            ChatRequestWords.chooseBy(by),
                            ChiefType.small.at(12f),
                            colors.textMuted
                        )
                    }
                }
                // Moving and retrying apply only to a stoppable request that is waiting. The retry
                // button also needs a device label.
                if (working.stoppable && working.waiting) {
                    ChiefButton(
                        onClick = { chat.scope.launch { stopWaitingRequest(thread, messageId, working) } },
                        kind = if (stuck) ButtonKind.PRIMARY else ButtonKind.SECONDARY,
                        enabled = true,
                        content = { Text("Use another computer") }
                    )
                    if (working.deviceLabel != null) {
                        ChiefButton(
                            onClick = { chat.scope.launch { retryWaitingOnDevice(thread, messageId, working) } },
                            kind = ButtonKind.SECONDARY,
                            enabled = true,
                            content = { Text("Try that computer again") }
                        )
                    }
                }
                // Cancel and Stop both call stopRequest; only the label changes with the waiting
                // flag.
                if (working.stoppable) {
                    ChiefButton(
                        onClick = { chat.scope.launch { stopRequest(thread, messageId) } },
                        kind = ButtonKind.SECONDARY,
                        enabled = true,
                        content = { Text(if (working.waiting) "Cancel" else "Stop") }
                    )
                }
                // As in the waiting line, the count adds this request to the others.
                if (working.stoppable && working.alsoWaiting > 0) {
                    ChiefButton(
                        onClick = { chat.scope.launch { clearWaiting(thread) } },
                        kind = ButtonKind.SECONDARY,
                        enabled = true,
                        content = { Text("Clear all waiting (${working.alsoWaiting + 1})") }
                    )
                }
                // done() closes the sheet right away. Clearing requestOpen happens afterward in
                // the coroutine.
                ChiefButton(
                    onClick = {
                        done()
                        chat.scope.launch { closeRequest(thread, messageId) }
                    },
                    kind = ButtonKind.QUIET,
                    enabled = true,
                    content = { Text("Keep watching") }
                )
            }
        }
    }
}

/** The request goes to another computer: it is retried without its device. */
internal suspend fun useOtherComputer(thread: ChatThread, messageId: String, working: ThreadWorking) {
    // same = false retries the request without its device.
    thread.retryRequest(messageId, same = false)
}

/**
 * Same call as stopRequest: the request is stopped by its message id.
 */
internal suspend fun cancelRequest(thread: ChatThread, messageId: String) {
    thread.stopRequest(messageId)
}

/** The request is tried again on the computer it waits for. */
internal suspend fun retryOnDevice(thread: ChatThread, messageId: String, working: ThreadWorking) {
    // same = true retries on the same device.
    thread.retryRequest(messageId, same = true)
}

/**
 * Every waiting request in the thread is cleared, not just this one.
 */
internal suspend fun clearAllWaiting(thread: ChatThread) = thread.clearAllWaiting()

/** Stops a request that can be stopped; any other is put away. */
internal suspend fun stopOrDismissRequest(thread: ChatThread, working: ThreadWorking) {
    val messageId = working.messageId
    // Only a stoppable request with a UUID id goes to stopRequest. Anything else, including a
    // missing id, goes to closeComposerRequest with the whole working state.
    if (messageId != null && working.stoppable && ChatApi.isUuid(messageId)) thread.stopRequest(messageId)
    else thread.closeComposerRequest(working)
}

internal suspend fun runChoiceTask(thread: ChatThread, messageId: String, task: ThreadWorking.Choice.Task) {
    // Both ids are passed: the request's and the chosen task's own message id.
    thread.chooseRequestTask(messageId, task.messageId)
}

/**
 * Same retry as useOtherComputer, with same = false.
 */
internal suspend fun chooseOtherComputer(thread: ChatThread, messageId: String) {
    thread.retryRequest(messageId, same = false)
}

/**
 * The sheet's "Use another computer" button uses the same path as the waiting line's link.
 */
internal suspend fun stopWaitingRequest(thread: ChatThread, messageId: String, working: ThreadWorking) =
    useOtherComputer(thread, messageId, working)

/**
 * The sheet's "Try that computer again" button uses the same retry as the waiting line.
 */
internal suspend fun retryWaitingOnDevice(thread: ChatThread, messageId: String, working: ThreadWorking) =
    retryOnDevice(thread, messageId, working)

/**
 * Used by the sheet's Cancel and Stop buttons.
 */
internal suspend fun stopRequest(thread: ChatThread, messageId: String) {
    thread.stopRequest(messageId)
}

/**
 * Same call as clearAllWaiting, used by the sheet's button.
 */
internal suspend fun clearWaiting(thread: ChatThread) = thread.clearAllWaiting()

/** Keeps watching: the request stays as it is and its sheet is closed. */
internal suspend fun closeRequest(thread: ChatThread, messageId: String) {
    // Only the open flag changes; nothing is sent for the request itself.
    thread.requestOpen = false
}
