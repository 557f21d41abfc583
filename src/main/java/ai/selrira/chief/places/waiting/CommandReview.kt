/*
 * Shows one waiting command use, fetched by its id, and lets the user allow or deny it.
 * CommandReviewPage reads the use through api.waiting.commandUse inside placeAttempt and keeps the
 * result in read. The reply is shown as progress, a retryable failure, one of three plain
 * outcomes, or the Review block. Review hands each button press back through onDecide, and decide
 * sends it with model.decideCommand. After that the page goes back, reads the use again, or shows
 * the error under the buttons. All of this state is remembered per useId, so switching ids starts
 * over.
 */
package ai.selrira.chief.places.waiting

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.CommandRead
import ai.selrira.chief.client.places.CommandUse
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.shell.Door
import ai.selrira.chief.shell.PlaceCounts
import ai.selrira.chief.theme.AllowedLine
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.DetailTopBar
import ai.selrira.chief.theme.EmptyAction
import ai.selrira.chief.theme.HeldAllows
import ai.selrira.chief.theme.ManageColumn
import ai.selrira.chief.theme.ManageEmptyLine
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * One waiting command use: what asks, the command whole, and the
 * buttons to allow or deny it.
 */
@Composable
private fun Review(
    reviewed: CommandUse,
    pick: Boolean?,
    retreat: ChiefError?,
    onDecide: (Boolean) -> Unit,
) {
    val ink = Chief.colors
    val s = Tokens.Space
    val type = ChiefType
    Column(verticalArrangement = Arrangement.spacedBy(s.s3)) {
        // Marked as a heading in semantics, so accessibility services can treat the asking line as
        // the title of the block.
        ChiefText(
            text = CommandReviewWords.asks(reviewed),
            style = type.heading.at(19f),
            color = ink.text,
            modifier = Modifier.semantics { heading() },
        )
        ChiefText(
            text = CommandReviewWords.runs(reviewed.folder),
            style = type.small,
            color = ink.textSecondary,
        )

        // The command, whole and selectable.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(ink.sunken, RoundedCornerShape(Tokens.Radius.md))
                    .padding(s.s3),
        ) {
            // Lets the user select and copy the full command text, which is shown in the mono
            // style.
            SelectionContainer {
                ChiefText(reviewed.command, ChiefType.mono, ink.text)
            }
        }

        // The question is shown only when present, in semi-bold. The lapse text from expiresAt is
        // added after a space only inside this branch, so an expiry without a question is never
        // shown.
        reviewed.question?.let { putWord ->
            Text(
                text = buildAnnotatedString {
                    withStyle(
                        SpanStyle(
                            fontWeight = FontWeight.SemiBold,
                        ),
                    ) { append(putWord) }
                    reviewed.expiresAt?.let {
                        append(" ")
                        append(CommandReviewWords.lapses(it))
                    }
                },
                color = ink.text,
                style = type.small.text,
            )
        }

        // An allow held on this phone shows with its undo; a decision in
        // flight shows what it sends; otherwise the two buttons.
        val settled = HeldAllows.entry("cap_use:${reviewed.id}")
        // Order matters: an allow held on this phone wins over a decision in flight, so if both
        // exist only the AllowedLine with its undo shows.
        when {
            settled != null ->
                AllowedLine(settled.effectiveAtMs, onUndo = { HeldAllows.undo(settled.key) })
            pick != null ->
                ChiefText(if (pick) "Allowing…" else "Denying…", type.small, ink.textSecondary)
            else ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(s.s2),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ChiefButton(onClick = { onDecide(true) }, kind = ButtonKind.PRIMARY, true) {
                        Text(CommandReviewWords.PASS_ONCE)
                    }
                    ChiefButton(onClick = { onDecide(false) }, kind = ButtonKind.SECONDARY, true) {
                        Text(CommandReviewWords.DENY)
                    }
                }
        }
        // Any error from the last decision shows under whichever branch was chosen above, so with
        // the buttons back the user can press again.
        retreat?.let { ChiefText(it.message, type.small, ink.danger) }
    }
}

/**
 * Full-screen review for the use named by useId. It reads the use, picks what to show from the
 * read, and runs a decision when a button is pressed. back is called both for the top bar and
 * after a decision that returns no error.
 */
@Composable
fun CommandReviewPage(
    model: WaitingModel,
    api: ChiefApi,
    counts: PlaceCounts,
    useId: String,
    back: () -> Unit,
) {
    // An empty id is rejected before any state or read is set up.
    pre(useId.isNotEmpty()) { "a use by its id" }
    val ink = Chief.colors
    val scope = rememberCoroutineScope()

    // Keyed by the id, so a different request never shows the last
    // one's state, and retry reads again in place.
    var retry by remember(useId) { mutableIntStateOf(0) }
    // null means a read is under way and shows the progress line. recount sets it back to null
    // before each new read.
    var read by remember(useId) { mutableStateOf<PlaceRead<CommandRead>?>(null) }
    var pick by remember(useId) { mutableStateOf<Boolean?>(null) }
    var retreat by remember(useId) { mutableStateOf<ChiefError?>(null) }

    // The effect restarts whenever api, useId or retry changes, and the previous run is cancelled.
    // Bumping retry is how a read is asked for again.
    LaunchedEffect(api, useId, retry) {
        // The context is kept so the catch blocks can tell whether this effect itself is still
        // running before they write to state.
        val context = currentCoroutineContext()
        try {
            val got = placeAttempt { api.waiting.commandUse(useId) }
            read = got
        } catch (failure: Throwable) {
            try {
                // For failures that Boundary.fails accepts, read becomes a generic failure while
                // the effect is still active. A throw from that write is swallowed only if
                // Boundary.contains it. The original failure is rethrown either way.
                if (Boundary.fails(failure)) {
                    try {
                        if (context.isActive) read = PlaceRead.Failed(ChiefError.wentWrong())
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                // If failure is a CancellationException, this rethrow is caught just below; any
                // other failure leaves the effect.
                throw failure
            } catch (cancelled: CancellationException) {
                // Cancellation of this effect, such as a key change or leaving the page, finds the
                // context inactive and writes nothing. A cancellation raised while the effect
                // still runs is shown as a failure before being rethrown.
                if (context.isActive) {
                    try {
                        read = PlaceRead.Failed(ChiefError.wentWrong())
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw cancelled
            }
        }
    }
    // Clearing read shows the progress line at once, and retry++ restarts the effect to read
    // again.
    val recount: () -> Unit = {
        read = null
        retry++
    }
    val decide: (CommandUse, Boolean) -> Unit = { reviewing, allowed ->
        // One decision at a time: a press while one is sending does nothing.
        if (pick == null) {
            // pick is set before launching, so Review swaps the buttons for "Allowing…" or
            // "Denying…" on the next frame and ignores further presses.
            pick = allowed
            // Clears the previous decision's error so it is not shown next to the new one.
            retreat = null
            scope.launch {
                // miss is what decideCommand returns: null means the decision went through.
                val miss =
                    try {
                        try {
                            model.decideCommand(api, counts, reviewing, allowed)
                        } catch (failure: Throwable) {
                            // Same pattern as the read: set a generic error for failures that
                            // Boundary.fails accepts, then rethrow.
                            if (Boundary.fails(failure)) {
                                try {
                                    retreat = ChiefError.wentWrong()
                                } catch (inner: Throwable) {
                                    if (!Boundary.contains(inner)) throw inner
                                }
                            }
                            throw failure
                        }
                    } finally {
                        // Runs on success, on a returned error, on a throw or on cancellation, so
                        // the buttons always come back.
                        pick = null
                    }
                if (miss == null) {
                    back()
                } else if (miss.code == ChiefError.Code.CONFLICT || miss.code == ChiefError.Code.NOT_FOUND) {
                    // The use was answered or is gone: read it again.
                    recount()
                } else {
                    // Any other error stays on this page and shows under the buttons.
                    retreat = miss
                }
            }
        }
    }
    // Read during composition, because a CompositionLocal can't be read from inside the click
    // lambda below.
    val uriHandler = LocalUriHandler.current

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(ink.bg)
                .statusBarsPadding(),
    ) {
        DetailTopBar(Door.WAITING.title, "Review the command", emptyList(), back)
        // weight(1f) gives this column the height left under the top bar, and the column scrolls
        // within it.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(
                        start = Tokens.Space.s4,
                        end = Tokens.Space.s4,
                        top = Tokens.Space.s2,
                        bottom = Tokens.Space.s8,
                    ),
        ) {
            ManageColumn {
                when (val settled = read) {
                    null ->
                        ChatProgress("Reading the command…")
                    is PlaceRead.Failed ->
                        ChatNote(settled.error.message, NoteTone.WARN, "Try again", { recount() })
                    is PlaceRead.Got ->
                        when (val filed = settled.got) {
                            // No Review is built for this outcome, so there are no allow or deny
                            // buttons. The only action opens the server's page for this use.
                            CommandRead.CantShow ->
                                ManageEmptyLine(
                                    words =
                                        "This command can't be shown here whole, so it can't be " +
                                            "allowed here. Chief's page shows all of it.",
                                    action =
                                        EmptyAction(
                                            title = "Open Chief's page",
                                            kind = ButtonKind.SECONDARY,
                                            perform = {
                                                try {
                                                    // The address is the server origin joined with the
                                                    // page path for useId.
                                                    uriHandler.openUri(
                                                        api.server.origin + CommandReviewWords.page(useId),
                                                    )
                                                } catch (_: IllegalArgumentException) {
                                                    // openUri throws IllegalArgumentException when
                                                    // nothing can open the address. The page sets
                                                    // model.notice instead of letting the exception
                                                    // escape.
                                                    model.notice =
                                                        "This phone has no browser to open that page."
                                                }
                                            },
                                        ),
                                )
                            CommandRead.NotFound ->
                                ManageEmptyLine(
                                    "Chief can't find this request among yours. It may be for " +
                                        "another account, or too old to show here.",
                                )
                            // The same line covers a use that was answered and one that ran out.
                            CommandRead.Answered ->
                                ManageEmptyLine(
                                    "This no longer waits for you. It was answered, or it ran out.",
                                )
                            is CommandRead.Waits ->
                                Review(
                                    reviewed = filed.use,
                                    pick = pick,
                                    retreat = retreat,
                                    onDecide = { decide(filed.use, it) },
                                )
                        }
                }
            }
        }
    }
}
