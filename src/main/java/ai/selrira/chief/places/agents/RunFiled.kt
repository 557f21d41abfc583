/*
 * Renders the filed rows of one agent run and lets the user send one should-have-shown answer per
 * row. FiledRows draws each row's title, linking it through openGmail when the row has a Gmail
 * URL, and then shows a past-answer line, an answer button, or nothing. Three pieces of state
 * keyed by the run id track the rows answered this session, the rows with a request in flight, and
 * an error note per row. The button's coroutine moves a row through busy and then into said or
 * noted. Callers must pass a UUID run id, and openGmail must get a URL with the Gmail prefix.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AgentRunFiled
import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.CardAction
import ai.selrira.chief.client.places.FeedbackWords
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.Role

import android.content.ActivityNotFoundException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Opens [url] only if it starts with Chief's Gmail prefix; a tapped link
 * with no handler is a quiet no-op that returns false, not a crash.
 */
internal fun UriHandler.openGmail(url: String): Boolean {
    // The precondition runs before any handler call, so a URL without this exact prefix never
    // reaches openUri.
    pre(
        url.startsWith(
            "https://mail.google.com/mail/u/",
        ),
    ) { "only a Gmail link Chief built" }
    // Both caught exceptions become false so the tap handler never throws; any other exception
    // still propagates.
    return try {
        openUri(url)
        true
    } catch (_: ActivityNotFoundException) {
        false
    } catch (_: IllegalArgumentException) {
        false
    }
}

/**
 * The filed rows of a run. An offered, unanswered row can be answered with
 * the should-have-shown answer.
 */
@Composable
internal fun FiledRows(
    cycleId: String,
    rows: List<AgentRunFiled>,
    api: ChiefApi?,
    onAnswered: (Int) -> Unit = {},
) {
    // Rejects any run id that AgentsPlaceApi.isUuid does not accept, before any state is created
    // under it.
    pre(AgentsPlaceApi.isUuid(cycleId)) { "the rows of a run" }
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // Read during composition so the remembered click lambda below can key on it.
    val uriHandler = LocalUriHandler.current
    // Answers are local, in-session feedback, remembered per run and
    // cleared with it.
    val said = remember(cycleId) { mutableStateOf(emptySet<Int>()) }
    // Holds the indices with an answer request in flight. The button for such an index is
    // disabled, so a second tap cannot send a duplicate while one is running.
    val busy = remember(cycleId) { mutableStateOf(emptySet<Int>()) }
    // Holds error text per row index; a success removes the entry and a new failure overwrites it.
    val notes = remember(cycleId) { mutableStateOf(emptyMap<Int, String>()) }
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    ) {
        // Keying by filed.index keeps each row's remembered click lambda attached to the same row
        // when the list reorders; it assumes indices are unique within rows.
        rows.forEach { filed ->
            key(filed.index) {
                Column(
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
                ) {
                    val url = filed.gmailUrl
                    ChiefText(
                        filed.title,
                        ChiefType.body,
                        if (url != null) colors.accentText else colors.text,
                        if (url != null) {
                            // Remembering the lambda on uriHandler and url keeps it stable across
                            // recompositions until either one changes.
                            Modifier.clickable(
                                role = Role.Button,
                                onClick = remember(uriHandler, url) {
                                    { uriHandler.openGmail(url) }
                                },
                            )
                        } else {
                            Modifier
                        },
                    )
                    ChiefText(filed.done, ChiefType.small, colors.textSecondary)
                    val index = filed.index
                    // A null card id leaves the row with no answer button.
                    val cardId = filed.answerCardId(cycleId)
                    // Branch order matters: a row answered on the server or earlier in this
                    // session shows the said line even if it is still offered. An unanswered row
                    // lacking a card id, the offered flag or an api shows nothing.
                    when {
                        filed.answered || index in said.value ->
                            ChiefText(
                                FeedbackWords.said(
                                    FeedbackWords.answer("should_have_shown"),
                                    null,
                                    filed.answeredAt,
                                ),
                                ChiefType.small,
                                colors.textMuted,
                            )
                        cardId != null &&
                            filed.offered &&
                            api != null -> ChiefButton(
                            onClick = {
                                scope.launch {
                                    // Marking the row busy before the request disables its button
                                    // until the finally block clears it.
                                    busy.value = busy.value + index
                                    val done = try {
                                        // Captured before the call so the handlers below can check
                                        // whether this coroutine is still active after a failure.
                                        val context = currentCoroutineContext()
                                        // A failure the boundary reports, or a cancellation while the
                                        // run is still active, leaves the went-wrong note on the row.
                                        try {
                                            try {
                                                placeAttempt { api.chat.act(cardId, CardAction.SHOULD_HAVE_SHOWN) }
                                            } catch (thrown: Throwable) {
                                                // Only failures that Boundary.fails reports get the
                                                // went-wrong note here, and only while the coroutine
                                                // is active; every failure is rethrown either way.
                                                if (Boundary.fails(thrown)) {
                                                    try {
                                                        if (context.isActive) {
                                                            notes.value = notes.value +
                                                                (index to ChiefError.wentWrong().message)
                                                        }
                                                    } catch (inner: Throwable) {
                                                        // An error from writing the note is swallowed only
                                                        // when Boundary.contains it, so the original failure
                                                        // is the one rethrown.
                                                        if (!Boundary.contains(inner)) throw inner
                                                    }
                                                }
                                                throw thrown
                                            }
                                        } catch (cancelled: CancellationException) {
                                            // A cancellation rethrown from the inner handler also
                                            // lands here; writing the same note again just
                                            // replaces the map entry with the same text.
                                            if (context.isActive) {
                                                try {
                                                    notes.value = notes.value +
                                                        (index to ChiefError.wentWrong().message)
                                                } catch (inner: Throwable) {
                                                    if (!Boundary.contains(inner)) throw inner
                                                }
                                            }
                                            // Rethrowing keeps the coroutine cancelled, so the
                                            // result handling below is skipped.
                                            throw cancelled
                                        }
                                    } finally {
                                        // Runs on success, failure and cancellation alike, so a
                                        // row never stays disabled after its request ends.
                                        busy.value = busy.value - index
                                    }
                                    // A returned failure, as opposed to a thrown one, ends up here
                                    // and shows its own message instead of the went-wrong text.
                                    val failure = done.failure
                                    if (failure == null) {
                                        // Adding the index to said switches the row to the
                                        // answered line on the next recomposition, and the stale
                                        // note is dropped.
                                        said.value = said.value + index
                                        notes.value = notes.value - index
                                        onAnswered(index)
                                    } else {
                                        notes.value = notes.value + (index to failure.message)
                                    }
                                }
                            },
                            ButtonKind.QUIET,
                            true,
                            enabled = index !in busy.value,
                        ) { ChiefText("Should've shown", ChiefType.body, Chief.colors.text) }
                    }
                    // The note shows under the row in every branch until a later success for that
                    // index removes it.
                    notes.value[index]?.let { note -> ChatNote(note, NoteTone.BAD) }
                }
            }
        }
    }
}
