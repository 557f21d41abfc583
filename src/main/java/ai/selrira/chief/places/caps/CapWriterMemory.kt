/*
 * Shows what cap writers remember about the person, in Compose. WriterNotes pulls remembered, used
 * and not-kept facts out of a writer's answer. FactRow renders one fact and, when
 * LocalCapWriterMemory supplies an API, offers Correct and Forget. Those actions run the API call
 * in the row's coroutine scope and put the string it returns in place of the row's line.
 * WriterMemoryPage loads the full list with memory.list(), builds each row's line and provenance
 * text, and hands them to FactRow. Both FactRow and WriterMemoryPage handle failures the same way:
 * a failure that Boundary.fails recognises shows a generic message, and a ChiefError shows its own
 * message.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.CapWriterMemoryApi
import ai.selrira.chief.client.places.WriterFact
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/**
 * Prints the abbreviated month and the day of the month. The zone lets it format an instant in the
 * device's zone. That zone is read once, when this value is first initialised.
 */
internal val DAY = DateTimeFormatter.ofPattern("MMM d").withZone(ZoneId.systemDefault())

/** The memory API the fact rows use for their actions; null leaves the rows without actions. */
val LocalCapWriterMemory: ProvidableCompositionLocal<CapWriterMemoryApi?> = compositionLocalOf { null }

/** What a cap writer remembered, used, or did not keep, read from its answer. Renders nothing when
 *  the answer carries none of these. */
@Composable
internal fun WriterNotes(answer: JsonElement) {
    // Each extraction is keyed on answer, so it reruns only when a different answer arrives.
    val remembered = remember(answer) { WriterFact.rememberedIn(answer) }
    val saved = remember(answer) { WriterFact.usedIn(answer) }
    val unusable = remember(answer) { WriterFact.notKeptIn(answer) }
    if (remembered.isEmpty() && saved.isEmpty() && unusable.isEmpty()) return
    val colors = Chief.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        // A remembered fact falls back to its value when it has no line. No detail is passed, so
        // the row shows only its line and, when a memory API is provided, its actions.
        for (fact in remembered) FactRow(fact, fact.line ?: fact.value)
        // Used and not-kept entries are plain lines with no actions.
        for (line in saved) ChiefText(text = line, type = ChiefType.small, color = colors.textSecondary)
        for (line in unusable) ChiefText(text = line, type = ChiefType.small, color = colors.textSecondary)
    }
}

/** One remembered fact: its line, an optional [detail], any problem, and — while a memory API is
 *  provided and the row has not settled — actions to correct or forget it. */
@Composable
internal fun FactRow(fact: WriterFact, startLine: String, detail: String? = null) {
    val colors = Chief.colors
    val memory = LocalCapWriterMemory.current
    val scope = rememberCoroutineScope()
    // All row state is keyed on fact.handle. A different fact resets it. A new startLine for the
    // same handle does not replace a line already shown.
    var line by remember(fact.handle) { mutableStateOf(startLine) }
    var settled by remember(fact.handle) { mutableStateOf(false) }
    var changing by remember(fact.handle) { mutableStateOf(false) }
    // The draft is prefilled only for a fact the person said. Otherwise it starts empty, so Change
    // stays disabled until something is typed.
    var draft by remember(fact.handle) { mutableStateOf(if (fact.saidByPerson) fact.value else "") }
    var busy by remember(fact.handle) { mutableStateOf(false) }
    var problem by remember(fact.handle) { mutableStateOf<String?>(null) }
    // Marks the row busy and clears any earlier problem. It then runs op in the row's scope, and
    // the string op returns becomes the row's line.
    val act: (suspend () -> String) -> Unit = { op ->
        busy = true
        problem = null
        scope.launch {
            try {
                try {
                    line = op()
                } catch (e: Throwable) {
                    // Failures the boundary recognises show a generic problem; the failure is rethrown either way.
                    try {
                        // A failure the boundary recognises sets the generic problem, but only
                        // while this coroutine is still active. An error raised while setting it
                        // is swallowed only if Boundary.contains it.
                        if (Boundary.fails(e)) {
                            try {
                                if (currentCoroutineContext().isActive) problem = ChiefError.wentWrong().message
                            } catch (inner: Throwable) {
                                if (!Boundary.contains(inner)) throw inner
                            }
                        }
                        throw e
                    } catch (cancelled: CancellationException) {
                        if (currentCoroutineContext().isActive) {
                            try {
                                problem = ChiefError.wentWrong().message
                            } catch (inner: Throwable) {
                                if (!Boundary.contains(inner)) throw inner
                            }
                        }
                        throw cancelled
                    }
                }
                // Settling only after success hides the detail and actions but keeps the new line.
                settled = true
                changing = false
            } catch (e: ChiefError) {
                problem = e.message
            } finally {
                // Busy is cleared on every outcome, cancellation included, so the buttons become
                // enabled again.
                busy = false
            }
        }
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
        horizontalAlignment = Alignment.Start,
    ) {
        ChiefText(text = line, type = ChiefType.small, color = colors.textSecondary)
        // The detail is shown only until an action succeeds.
        if (!settled) {
            detail?.let {
                ChiefText(text = it, type = ChiefType.small, color = colors.textMuted)
            }
        }
        problem?.let {
            ChiefText(text = it, type = ChiefType.small, color = colors.danger)
        }
        // Actions need both a provided memory API and an unsettled row. Once settled, the row is
        // read-only.
        if (!settled && memory != null) {
            if (changing) {
                ChiefField(
                    value = draft,
                    onValueChange = { draft = it.take(1000) },
                    label = fact.about,
                    modifier = Modifier.fillMaxWidth(),
                )
                ChiefButton(
                    onClick = { act { memory.change(fact.about, draft) } },
                    kind = ButtonKind.SECONDARY,
                    true,
                    enabled = !busy && draft.isNotBlank(),
                ) {
                    ChiefText(text = "Change", type = ChiefType.small, color = colors.text)
                }
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Correct makes no call. It only swaps the buttons for the field and the
                    // Change button.
                    ChiefButton(
                        onClick = { changing = true },
                        kind = ButtonKind.QUIET,
                        true,
                        enabled = !busy,
                    ) {
                        ChiefText(text = "Correct", type = ChiefType.small, color = colors.text)
                    }
                    ChiefButton(
                        onClick = {
                            act {
                                // Forgets by handle. The fixed confirmation below is returned, so
                                // it becomes the row's line once the call succeeds.
                                memory.forget(fact.handle)
                                "Forgotten. Cap writers won't use it and memory won't return it. The words stay in your account until you delete it."
                            }
                        },
                        kind = ButtonKind.QUIET,
                        true,
                        enabled = !busy,
                    ) {
                        ChiefText(text = "Forget", type = ChiefType.small, color = colors.text)
                    }
                }
            }
        }
    }
}

/** The full list of what cap writers remember, with a back control and a note instead of the list
 *  when it cannot load. */
@Composable
internal fun WriterMemoryPage(
    memory: CapWriterMemoryApi,
    back: () -> Unit,
) {
    val colors = Chief.colors
    // Null means the list has not loaded yet. An empty list means it loaded with nothing in it.
    var facts by remember { mutableStateOf<List<WriterFact>?>(null) }
    var loadProblem by remember { mutableStateOf<String?>(null) }
    // Keyed on memory, so a different API cancels the running load and starts a new one. facts is
    // not reset, so an earlier list stays in state until the new one arrives.
    LaunchedEffect(memory) {
        loadProblem = null
        try {
            try {
                facts = memory.list()
            } catch (e: Throwable) {
                try {
                    // Same pattern as FactRow's act. A recognised failure sets the generic note
                    // while active, and a ChiefError below replaces it with its own message.
                    if (Boundary.fails(e)) {
                        try {
                            if (currentCoroutineContext().isActive) loadProblem = ChiefError.wentWrong().message
                        } catch (inner: Throwable) {
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw e
                } catch (cancelled: CancellationException) {
                    if (currentCoroutineContext().isActive) {
                        try {
                            loadProblem = ChiefError.wentWrong().message
                        } catch (inner: Throwable) {
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw cancelled
                }
            }
        } catch (e: ChiefError) {
            loadProblem = e.message
        }
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
        horizontalAlignment = Alignment.Start,
    ) {
        ChiefButton(
            onClick = back,
            kind = ButtonKind.QUIET,
            true,
            modifier = Modifier.semantics {
                // Screen readers announce where Back leads, rather than just the word.
                contentDescription = "Back to Make a cap"
            },
        ) {
            ChiefText(text = "Back", type = ChiefType.small, color = colors.text)
        }
        ChiefText(
            text = "What cap writers remember",
            type = ChiefType.heading.at(20f),
            color = colors.text,
            modifier = Modifier.semantics { heading() },
        )
        ChiefText(
            text = "Things you told Chief while writing a cap or a connection, so the next one needn't ask again. Nothing else of your memory is read to write a cap. Forget stops a writer using it and memory returning it; the words stay in your account until you delete it.",
            type = ChiefType.small,
            color = colors.textSecondary,
        )
        val items = facts
        // The problem branch comes first, so a failed load shows the warning even when an earlier
        // list is still held.
        when {
            loadProblem != null -> CapsNote(
                tone = NoteTone.WARNING,
                words = "This list can't load right now. Writing a cap still works: Chief just asks.",
            )
            // Shown while facts is null and no problem is set.
            items == null -> CapsReading("Reading what writers remember…")
            items.isEmpty() -> ChiefText(
                text = "Nothing yet. When you tell a cap writer your time zone or your usual meeting length, it keeps it here and tells you.",
                type = ChiefType.small,
                color = colors.textMuted,
            )
            else -> for (fact in items) {
                // Repeating a value that equals its subject is avoided. For example, about
                // "meeting length" with value "30 minutes" gives "meeting length: 30 minutes",
                // while equal about and value show the value once.
                val line = if (fact.about == fact.value) {
                    fact.value
                } else {
                    fact.about + ": " + fact.value
                }
                // Who said it, when, and — for a reported fact — that it is not relied on yet.
                val said = fact.words
                // The quoted words come from fact.words, not from fact.value, so the row shows
                // what was actually said.
                val origin = if (fact.saidByPerson) {
                    "You said “$said”"
                } else {
                    "Your agent reported “$said”"
                }
                // Empty when the fact has no time. Otherwise it is " on " followed by the month
                // and day from DAY.
                val saidAt = fact.at?.let { " on " + DAY.format(it) } ?: ""
                // Only a fact that did not come from the person gets the sentence saying it isn't
                // relied on yet.
                val weight = if (fact.saidByPerson) {
                    ""
                } else {
                    ". It isn't relied on until you say it yourself."
                }
                // The three parts join into one detail string, for example an origin, then " on "
                // with the day, then the not-relied-on sentence for a reported fact.
                FactRow(fact, line, "$origin$saidAt$weight")
            }
        }
    }
}
