/*
 * Renders the three memory detail pages: the reader for one original, a person's page and a
 * project's evidence page. Each page sits inside MemoryColumn and reads its state from a shared
 * MemoryModel. Loads are switched on MemoryLoad (Idle, Loading, Failed, Loaded) to show a loading
 * row, a warning note with a retry, or the content. User actions launch the model's suspend calls
 * in the caller's CoroutineScope, and model flags such as readingMore, correcting, forgetting and
 * pending disable buttons while that work runs. Each page starts with a back button wired to
 * model.back() and ends with model.actionFailure as a note that is cleared through
 * dismissFailure().
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.Authorship
import ai.selrira.chief.client.places.CardAnswer
import ai.selrira.chief.client.places.ChiefInstant
import ai.selrira.chief.client.places.MemoryPerson
import ai.selrira.chief.client.places.MemoryProject
import ai.selrira.chief.client.places.PersonReview
import ai.selrira.chief.client.places.WhoAnswer
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.PlaceIconView
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageSectionLabel
import ai.selrira.chief.theme.PersonAvatar
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The memory detail pages: the reader, a person, and a project's evidence. */

@Composable
internal fun MemoryColumn(content: @Composable ColumnScope.() -> Unit) {
    // Shared scrolling frame for all three pages. The modifier order matters. The background comes
    // before the status bar padding, so the colour reaches under the bar. imePadding comes before
    // verticalScroll, so the scroll viewport shrinks above the keyboard. The inner padding comes
    // after verticalScroll, so it scrolls with the content instead of framing the viewport.
    val colors = Chief.colors
    Column(
        Modifier
            .fillMaxSize()
            .background(colors.bg)
            .statusBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(
                start = Tokens.Space.s4,
                top = Tokens.Space.s2,
                end = Tokens.Space.s4,
                bottom = Tokens.Space.s8,
            ),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s5),
        content = content,
    )
}

/** The loaded reading: attribution, the words, how much was read, the actions. */
@Composable
private fun ColumnScope.Loaded(model: MemoryModel, reading: MemoryReading, scope: CoroutineScope) {
    // Declared on ColumnScope so its sections are direct children of MemoryColumn and take its s5
    // spacing. The header metadata always comes from reading.first, however many chunks have been
    // read.
    val colors = Chief.colors
    val uri = LocalUriHandler.current
    val passage = reading.first.passage
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A missing source falls back to the "memory" key before MemorySources.label turns it into
        // the eyebrow text.
        Eyebrow(MemorySources.label(passage.source ?: "memory"))
        // With no filed title, the heading comes from the authorship through untitled(), for
        // example "Your words". It is marked as a heading for accessibility.
        ChiefText(
            passage.title ?: passage.authorship.untitled(),
            style = ChiefType.title,
            color = colors.text,
            modifier = Modifier.semantics { heading() },
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The day and its separating dot appear only when passage.at is set; otherwise the row
            // holds just the handle.
            passage.at?.let {
                ChiefText(MemoryDates.day(it), style = ChiefType.mono.at(12f), color = colors.textMuted)
                ChiefText("·", style = ChiefType.mono.at(12f), color = colors.textMuted)
            }
            // The handle is kept to one unwrapped line ending in an ellipsis, and it is wrapped in
            // SelectionContainer so it can be selected.
            SelectionContainer {
                Text(
                    reading.first.handle,
                    style = ChiefType.mono.at(12f).text,
                    color = colors.textMuted,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        AuthorshipLine(passage.authorship)
    }

    // The words, selectable.
    SelectionContainer(
        Modifier
            .fillMaxWidth()
            .chiefCard(colors)
            .padding(Tokens.Space.s4),
    ) {
        // The text is the whole of reading.text, which is what the progress line below counts.
        ChiefText(reading.text, style = ChiefType.body, color = colors.text)
    }

    // The progress line shows only while more text remains (next is non-null) and the total is
    // known. The read count uses code points, not UTF-16 units. For example, "a😀" has length 3 but
    // counts as 2, giving "2 of … characters read" with the total worded by MemoryCounts.of.
    val total = reading.first.totalChars
    if (reading.next != null && total != null) {
        ChiefText(
            "${MemoryCounts.grouped(reading.text.codePointCount(0, reading.text.length))} of " +
                "${MemoryCounts.of(total, "character", "characters")} read",
            style = ChiefType.mono.at(12f),
            color = colors.textMuted,
        )
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.Top,
    ) {
        // Read more is offered only while reading.next exists. It is disabled and relabelled
        // "Reading…" while model.readingMore is set, so repeated taps cannot start overlapping
        // reads.
        if (reading.next != null) {
            ChiefButton(
                onClick = { scope.launch { model.readMore() } },
                kind = ButtonKind.SECONDARY,
                compact = true,
                enabled = !model.readingMore,
            ) {
                ButtonText(if (model.readingMore) "Reading…" else "Read more")
            }
        }
        // The open button appears only when the passage has a link and opens it through the
        // platform URI handler. Its label comes from MemorySources.openWords, which may receive a
        // null source.
        passage.link?.let { target ->
            ChiefButton(
                onClick = { uri.openUri(target) },
                kind = ButtonKind.SECONDARY,
                compact = true,
            ) {
                PlaceIconView(PlaceIcon.of(ChiefIcon.LINK), color = LocalContentColor.current, size = Tokens.Size.iconSmall)
                ButtonText(MemorySources.openWords(passage.source))
            }
        }
    }

    // Correction is offered only for "o/" handles; forgetting only where the model allows it.
    if (reading.first.handle.startsWith("o/")) {
        Correction(model, scope)
    }
    if (model.canForget) {
        Forget(model, scope)
    }
}

@Composable
private fun Correction(model: MemoryModel, scope: CoroutineScope) {
    // The correction text lives in model.correction, so it survives recomposition and is what
    // model.correct() sends.
    val colors = Chief.colors
    Column(
        Modifier.padding(top = Tokens.Space.s3),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    ) {
        ManageSectionLabel("Correct this")
        MemoryEditor(
            model.correction,
            onChange = { model.correction = it },
            placeholder = "What's right, in your words.",
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Saving is enabled only when the text is not blank and no correction is loading.
            // Empty or whitespace-only text cannot be sent, and taps during a save are ignored.
            ChiefButton(
                onClick = { scope.launch { model.correct() } },
                kind = ButtonKind.SECONDARY,
                compact = true,
                enabled = !model.correction.isBlank() && !model.correcting.isLoading,
            ) {
                Text("Save correction")
            }
            if (model.correcting.isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = colors.textMuted,
                    strokeWidth = 2.dp,
                )
            }
        }
        // A failed save is shown as a warning under the button row while the typed correction
        // stays in the editor.
        model.correcting.failure?.let { failure ->
            MemoryNote(failure.message, MemoryNoteTone.WARN, ChiefIcon.ALERT)
        }
        ChiefText(
            "Chief keeps both: your correction comes first, and these words stay as they were.",
            style = ChiefType.small,
            color = colors.textSecondary,
        )
    }
}

@Composable
private fun Forget(model: MemoryModel, scope: CoroutineScope) {
    // The two-step confirmation is held in remembered local state, not in the model. It starts
    // unconfirmed each time this section enters composition, while the reason text in
    // model.forgetReason persists.
    val colors = Chief.colors
    var confirming by remember { mutableStateOf(false) }
    Column(
        Modifier.padding(top = Tokens.Space.s3),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    ) {
        ManageSectionLabel("Forget this")
        // When not confirming, only the explanation and the "Forget…" button show. Tapping that
        // button swaps in the reason editor and the danger button.
        if (!confirming) {
            ChiefText(
                "If this is wrong or shouldn't be kept, Chief can stop answering with it.",
                style = ChiefType.small,
                color = colors.textSecondary,
            )
            ChiefButton(
                onClick = { confirming = true },
                kind = ButtonKind.QUIET,
                compact = true,
            ) {
                Text("Forget…")
            }
        } else {
            ChiefText(
                "Forgetting withdraws it. It isn't edited or erased: Chief keeps a record that you " +
                    "withdrew it and why, and stops answering with it.",
                style = ChiefType.small,
                color = colors.textSecondary,
            )
            MemoryEditor(
                model.forgetReason,
                onChange = { model.forgetReason = it },
                placeholder = "Why? (optional)",
                minHeight = 64.dp,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The form closes only when model.forget() returns true. On false it stays open
                // with the reason intact, and any forgetting failure shows below.
                ChiefButton(
                    onClick = { scope.launch { if (model.forget()) confirming = false } },
                    kind = ButtonKind.DANGER,
                    compact = true,
                    enabled = !model.forgetting.isLoading,
                ) {
                    Text("Forget this")
                }
                // "Keep it" only closes the form and leaves model.forgetReason as typed, so
                // reopening shows the earlier reason.
                ChiefButton(
                    onClick = { confirming = false },
                    kind = ButtonKind.QUIET,
                    compact = true,
                ) {
                    Text("Keep it")
                }
                // The spinner sits beside the buttons while forgetting loads; only the danger
                // button is disabled during that time.
                if (model.forgetting.isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = colors.textMuted,
                        strokeWidth = 2.dp,
                    )
                }
            }
            model.forgetting.failure?.let { failure ->
                MemoryNote(failure.message, MemoryNoteTone.WARN, ChiefIcon.ALERT)
            }
        }
    }
}

@Composable
private fun Found(model: MemoryModel, person: MemoryPerson, answer: WhoAnswer, scope: CoroutineScope) {
    // Shows the lookup answer in a fixed order: the uncertain-match note, the user's summary, the
    // person's own card, other names and the originals count. Each section is skipped when its
    // data is absent.
    val colors = Chief.colors
    // Only the first candidate is checked. If the list is empty, candidate is null, the comparison
    // is false and no note shows.
    val candidate = answer.candidates.firstOrNull()
    if (candidate?.matchKind == "fuzzy") {
        MemoryNote(
            "Chief isn't sure this is the same person: the name only partly matches.",
            MemoryNoteTone.PLAIN,
            ChiefIcon.INFO,
        )
    }

    // The summary section appears only for a non-blank userSummary, so a profile whose summary is
    // empty or whitespace shows nothing here.
    answer.profile?.userSummary?.takeIf { it.isNotBlank() }?.let { summary ->
        Column(
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            horizontalAlignment = Alignment.Start,
        ) {
            ManageSectionLabel("In your words")
            SelectionContainer {
                ChiefText(summary, style = ChiefType.body, color = colors.text)
            }
        }
    }

    // The card section is shown only when card.isSelf is true. This branch is the one place
    // noCardNote is called, which keeps its precondition true.
    answer.card?.takeIf { it.isSelf }?.let { card ->
        Column(
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            horizontalAlignment = Alignment.Start,
        ) {
            ManageSectionLabel("Your card")
            val body = card.body
            // Only a null or empty body counts as missing. A whitespace-only body is still shown
            // as a quote with its attribution line.
            if (!body.isNullOrEmpty()) {
                MemoryQuote(body)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight with fill = false lets the attribution shrink to leave room for the
                    // Open button, without stretching when the text is short.
                    ChiefText(
                        cardLine(card),
                        style = ChiefType.small,
                        color = colors.textMuted,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    // Open appears only when the card has a handle; it loads that handle into the
                    // reader through model.open.
                    card.handle?.let { handle ->
                        ChiefButton(
                            onClick = { scope.launch { model.open(handle) } },
                            kind = ButtonKind.QUIET,
                            compact = true,
                        ) {
                            Text("Open")
                        }
                    }
                }
            } else {
                ChiefText(noCardNote(card), style = ChiefType.small, color = colors.textSecondary)
            }
        }
    }

    // Names equal to the page title are dropped, using an exact case-sensitive match. For example,
    // title "Ana" with aliases ["Ana", "Ana B."] shows only "Ana B.". If nothing is left, the
    // section is hidden.
    val aliases = (answer.profile?.aliases ?: emptyList()).filter { it != person.title }
    if (aliases.isNotEmpty()) {
        Column(
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            horizontalAlignment = Alignment.Start,
        ) {
            ManageSectionLabel("Also known as")
            SelectionContainer {
                ChiefText(aliases.joinToString(" · "), style = ChiefType.mono, color = colors.textSecondary)
            }
        }
    }

    // The count line shows only for a positive value after toInt(). The singular and plural words
    // are passed to MemoryCounts.of to phrase "Named in …".
    answer.profile?.distinctArtifacts?.toInt()?.takeIf { it > 0 }?.let { count ->
        ChiefText(
            "Named in ${MemoryCounts.of(count, "original", "originals")}.",
            style = ChiefType.small,
            color = colors.textSecondary,
        )
    }
}

@Composable
private fun Marks(model: MemoryModel, person: MemoryPerson, scope: CoroutineScope) {
    val colors = Chief.colors
    // The person's id in model.pending means a review is being filed. All three review buttons are
    // disabled until it leaves the set, so one person cannot get overlapping reviews.
    val filing = model.pending.contains(person.id)
    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The headline checks isClose first, then state "added", else "reviewed". A person who
            // is both close and added reads "You marked them close.", and " They're on Chief." is
            // appended when onChief is set.
            val headline = if (person.isClose) "You marked them close."
                else if (person.state == "added") "You added them." else "You reviewed them."
            ChiefText(
                headline + if (person.onChief) " They're on Chief." else "",
                style = ChiefType.small,
                color = colors.textSecondary,
                modifier = Modifier.weight(1f),
            )
        }
        // The activity row needs weekly data. With bars present but an activityTotal of 0, the
        // text switches to "Nothing with them in 8 weeks".
        if (person.weekly.isNotEmpty()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                verticalAlignment = Alignment.Bottom,
            ) {
                ActivityBars(person.weekly)
                ChiefText(
                    if (person.activityTotal > 0) {
                        "${MemoryCounts.of(person.activityTotal, "message, meeting or note", "messages, meetings and notes")} " +
                            "in 8 weeks"
                    } else {
                        "Nothing with them in 8 weeks"
                    },
                    style = ChiefType.small,
                    color = colors.textSecondary,
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.Top,
        ) {
            // The close button toggles by current state: a close person is offered NOT_CLOSE,
            // anyone else CLOSE. REMOVE is offered in both cases.
            if (person.isClose) {
                ChiefButton(
                    onClick = { scope.launch { model.review(person, PersonReview.NOT_CLOSE) } },
                    kind = ButtonKind.SECONDARY,
                    compact = true,
                    enabled = !filing,
                ) {
                    Text("Unmark close")
                }
            } else {
                ChiefButton(
                    onClick = { scope.launch { model.review(person, PersonReview.CLOSE) } },
                    kind = ButtonKind.SECONDARY,
                    compact = true,
                    enabled = !filing,
                ) {
                    Text("Mark close")
                }
            }
            ChiefButton(
                onClick = { scope.launch { model.review(person, PersonReview.REMOVE) } },
                kind = ButtonKind.DANGER,
                compact = true,
                enabled = !filing,
            ) {
                Text("Remove")
            }
        }
        ChiefText(
            "Your marks are private: they share nothing and contact no one.",
            style = ChiefType.small,
            color = colors.textMuted,
        )
    }
}

@Composable
private fun WhyIThinkSo(model: MemoryModel, scope: CoroutineScope) {
    // The person evidence loads only on request. Idle shows a button that calls model.whyPerson(),
    // rather than starting a load as the project page's loading row suggests.
    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        horizontalAlignment = Alignment.Start,
    ) {
        // The label count is the loaded list size, or 0 while idle, loading or failed.
        ManageSectionLabel("Why I think so", model.personEvidence.value?.size ?: 0)
        when (val load = model.personEvidence) {
            MemoryLoad.Idle -> {
                ChiefButton(
                    onClick = { scope.launch { model.whyPerson() } },
                    kind = ButtonKind.SECONDARY,
                    compact = true,
                ) {
                    Text("Why I think so")
                }
            }
            MemoryLoad.Loading -> MemoryLoadingRow("Reading the originals…")
            is MemoryLoad.Failed -> {
                MemoryNote(
                    load.error.message,
                    MemoryNoteTone.WARN,
                    ChiefIcon.ALERT,
                    actionLabel = "Try again",
                    onAction = { scope.launch { model.whyPerson() } },
                )
            }
            is MemoryLoad.Loaded -> {
                // A successful but empty load gets its own sentence, so it is not mistaken for a
                // load still running.
                if (load.loaded.isEmpty()) {
                    ChiefText(
                        "Chief named no originals for what it says about them.",
                        style = ChiefType.small,
                        color = Chief.colors.textSecondary,
                    )
                } else {
                    // Each row opens its passage in the reader by handle through model.open.
                    ManageList(load.loaded) { passage ->
                        PassageRow(passage) { scope.launch { model.open(passage.handle) } }
                    }
                }
            }
        }
    }
}

/** The reader page for one original, opened by its handle. */
@Composable
internal fun MemoryReaderPage(model: MemoryModel, handle: String, scope: CoroutineScope) {
    // Idle and Loading both show the loading row. Retry reopens the handle this page was called
    // with, not anything stored in the failed load.
    MemoryColumn {
        MemoryBackButton { model.back() }
        when (val reading = model.reading) {
            MemoryLoad.Idle, MemoryLoad.Loading -> {
                MemoryLoadingRow("Reading the original…")
            }
            is MemoryLoad.Failed -> {
                MemoryNote(
                    reading.error.message,
                    MemoryNoteTone.WARN,
                    ChiefIcon.ALERT,
                    actionLabel = "Try again",
                ) {
                    scope.launch { model.open(handle) }
                }
            }
            is MemoryLoad.Loaded -> {
                Loaded(model, reading.loaded, scope)
            }
        }
        // The action failure shows below whatever reading state is current and stays until
        // dismissFailure() clears it.
        model.actionFailure?.let { failure ->
            MemoryNote(
                failure.message,
                MemoryNoteTone.WARN,
                ChiefIcon.ALERT,
                actionLabel = "Dismiss",
            ) { model.dismissFailure() }
        }
    }
}

/** Fallback title when the original has no filed title. */
internal fun Authorship.untitled(): String = when (this) {
    is Authorship.Yours -> "Your words"
    is Authorship.Someone -> "$who's words"
    is Authorship.Agent -> "An agent's words"
    is Authorship.View -> "A view your agent wrote"
    is Authorship.Original -> "An original"
}

@Composable
internal fun MemoryPersonPage(model: MemoryModel, person: MemoryPerson, scope: CoroutineScope) {
    // The header row gives the title the remaining width through weight(1f), so a long name wraps
    // beside the fixed 56dp avatar.
    val colors = Chief.colors
    MemoryColumn {
        MemoryBackButton { model.back() }

        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PersonAvatar(person.title, null, size = 56.dp)
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                ChiefText(
                    person.title,
                    style = ChiefType.title,
                    color = colors.text,
                    modifier = Modifier.semantics { heading() },
                )
                // The contact falls back from person.contact to the first address, then to the id.
                // The takeIf applies only to the id, so the id is used only when it contains "@".
                // For example, id "sam@x" is shown, while id "p42" leaves no contact line.
                val contact = person.contact ?: person.addresses.firstOrNull() ?: person.id
                    .takeIf { it.contains("@") }
                contact?.let {
                    SelectionContainer { ChiefText(it, style = ChiefType.mono, color = colors.textMuted) }
                }
            }
        }

        // The marks are drawn from the person passed in and come before the lookup, so they are
        // usable while model.who is still loading.
        Marks(model, person, scope)

        // The lookup answer for this person.
        when (val who = model.who) {
            MemoryLoad.Idle, MemoryLoad.Loading -> {
                MemoryLoadingRow("Looking them up in memory…")
            }
            is MemoryLoad.Failed -> {
                MemoryNote(
                    who.error.message,
                    MemoryNoteTone.WARN,
                    ChiefIcon.ALERT,
                    actionLabel = "Try again",
                ) { scope.launch { model.open(person) } }
            }
            is MemoryLoad.Loaded -> {
                Found(model, person, who.loaded, scope)
            }
        }

        // The evidence section follows the lookup whatever state the lookup is in, since it reads
        // its own model.personEvidence load.
        WhyIThinkSo(model, scope)

        // This search is driven by the person object itself rather than a typed query.
        ChiefButton(
            onClick = { scope.launch { model.searchFor(person) } },
            kind = ButtonKind.SECONDARY,
            compact = true,
        ) {
            ButtonText("Search memory for ${person.title}")
        }

        model.actionFailure?.let { failure ->
            MemoryNote(
                failure.message,
                MemoryNoteTone.WARN,
                ChiefIcon.ALERT,
                actionLabel = "Dismiss",
            ) { model.dismissFailure() }
        }
    }
}

/** Who wrote the card and, when known, the day it was published. */
private fun cardLine(answer: CardAnswer): String {
    // If ChiefInstant.parse gives null for publishedAt, the attribution alone is returned, for
    // example "Written by Chief". Otherwise the day is appended after a middle dot.
    val who = if (answer.writtenByChief) "Written by Chief" else "Written by your agent"
    val instant = ChiefInstant.parse(answer.publishedAt) ?: return who
    return "$who · ${MemoryDates.day(instant)}"
}

/** The note shown when the card has no body: the waiting words given, or a plain default. */
private fun noCardNote(answer: CardAnswer): String {
    // pre checks that only the person's own card reaches this note; Found calls it only inside its
    // isSelf branch.
    pre(answer.isSelf) { "only the person's own card is shown" }
    // The waiting text is trimmed, its first character uppercased and a period added. For example,
    // " still reading your notes " becomes "Still reading your notes.". A null or blank value
    // gives the default sentence.
    val note = answer.waiting?.trim()
    if (!note.isNullOrEmpty()) return note.replaceFirstChar { it.uppercase() } + "."
    return "Chief hasn't written your card yet."
}

/** Why Chief links a project: the named originals. */
@Composable
internal fun MemoryEvidencePage(model: MemoryModel, project: MemoryProject, scope: CoroutineScope) {
    // The page requires a project with a non-empty id, checked through pre before anything is
    // drawn.
    pre(project.id.isNotEmpty()) { "a project to show" }
    val colors = Chief.colors
    MemoryColumn {
        // This page passes its back label explicitly, where the reader and person pages use
        // MemoryBackButton's default.
        MemoryBackButton("Back") { model.back() }

        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Eyebrow("Why Chief thinks so")
            ChiefText(
                project.title,
                style = ChiefType.title,
                color = colors.text,
                modifier = Modifier.semantics { heading() },
            )
            // The collaborators line is hidden for an empty list; otherwise the names are phrased
            // by ProjectWords.joined after "With".
            if (project.collaborators.isNotEmpty()) {
                ChiefText(
                    "With ${ProjectWords.joined(project.collaborators)}",
                    style = ChiefType.small,
                    color = colors.textSecondary,
                )
            }
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
            horizontalAlignment = Alignment.Start,
        ) {
            // The count beside the label stays 0 until model.evidence has loaded.
            ManageSectionLabel("The originals behind it", model.evidence.value?.size ?: 0)
            when (val load = model.evidence) {
                // Idle shows the loading row too, so this page offers no load button. Only a
                // failure offers a retry, which calls model.why(project).
                MemoryLoad.Idle, MemoryLoad.Loading -> {
                    MemoryLoadingRow("Reading the originals…")
                }
                is MemoryLoad.Failed -> {
                    MemoryNote(
                        load.error.message,
                        MemoryNoteTone.WARN,
                        ChiefIcon.ALERT,
                        actionLabel = "Try again",
                    ) { scope.launch { model.why(project) } }
                }
                is MemoryLoad.Loaded -> {
                    if (load.loaded.isEmpty()) {
                        ChiefText(
                            "Chief named no originals for this project.",
                            style = ChiefType.small,
                            color = colors.textSecondary,
                        )
                    } else {
                        // Each evidence row opens its original by handle, which replaces this page
                        // with the reader through model.open.
                        ManageList(load.loaded) { item ->
                            PassageRow(
                                item,
                                open = { scope.launch { model.open(item.handle) } },
                            )
                        }
                    }
                }
            }
        }

        // As on the other pages, the action failure sits last and stays until dismissed.
        model.actionFailure?.let { failure ->
            MemoryNote(
                failure.message,
                MemoryNoteTone.WARN,
                ChiefIcon.ALERT,
                actionLabel = "Dismiss",
            ) { model.dismissFailure() }
        }
    }
}
