/*
 * Draws the parts of a cap's card in Compose: a settings section built from dropdown rows, an
 * improve box that runs a chat with Chief, guest suggestion cards and quotes, offer boxes that
 * mark changed lines, a review header, and a form for keeping a cap from a link. Most controls
 * read the CapsModel's acting and working flags and are disabled while either is set. Button and
 * menu handlers launch work on model.scope and return at once, so the composition is never
 * blocked. Small text helpers build the sentences for where a change came from, share status and
 * suggestion prompts.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import ai.selrira.chief.client.places.ImproveStep
import ai.selrira.chief.theme.Eyebrow
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.platform.LocalUriHandler
import kotlinx.coroutines.launch
import ai.selrira.chief.client.places.AskBefore
import ai.selrira.chief.client.places.CapChange
import ai.selrira.chief.client.places.CapPage
import ai.selrira.chief.shell.LocalAskChief
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.chiefCard
import ai.selrira.chief.client.places.CapSuggestion
import ai.selrira.chief.theme.CountTone
import ai.selrira.chief.theme.Tokens.Space
import ai.selrira.chief.theme.CountBadge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.width
import ai.selrira.chief.client.places.CapOffer
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import androidx.compose.foundation.layout.height
import androidx.compose.ui.semantics.heading
import ai.selrira.chief.R
import ai.selrira.chief.client.places.CapChangeView
import ai.selrira.chief.client.places.CapShareLink
import ai.selrira.chief.client.places.RunStatus
import ai.selrira.chief.places.spaces.GuestWords
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ManageSection
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape

/**
 * One labelled setting row. A locked row shows its value but never opens. An editable row with
 * choices opens a dropdown menu; with no choices it is inert.
 */
@Composable
fun SettingRow(
    title: String,
    value: String,
    busy: Boolean,
    options: List<Pair<String, () -> Unit>>,
) {
    // Both title and value must be non-empty, because together they form the row's spoken
    // description.
    pre(title.isNotEmpty() && value.isNotEmpty()) { "a setting row needs a label and a value" }
    val c = Chief.colors
    // The menu's open state is local to this composition. It starts closed and closes again on
    // dismiss or when a choice is picked.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // A tap opens the menu only when the row is not busy and has choices. Otherwise tapping
        // does nothing, but the value stays visible.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = Tokens.Size.Target)
                .clickable(enabled = !busy && options.isNotEmpty(), role = Role.Button) { expanded = true }
                // label and value are announced together as one phrase
                .semantics {
                    contentDescription = "$title: $value"
                }
                .padding(horizontal = Tokens.Space.S4, vertical = Tokens.Space.S2),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChiefText(
                title, ChiefType.small, c.textSecondary,
                modifier = Modifier.weight(1f),
            )
            ChiefText(value, ChiefType.uiStrong.at(14f), c.text)
            // The chevron depends only on the choices, not on busy, so a busy row still shows it
            // even though its tap is disabled.
            if (options.isNotEmpty()) {
                ChiefIconView(
                    ChiefIcon.CHEVRON, c.textMuted, 12.dp,
                    modifier = Modifier.padding(start = 4.dp),
                )
            }
        }
        // Checking options as well as expanded keeps the menu shut if the choices become empty
        // while it is open.
        DropdownMenu(expanded = expanded && options.isNotEmpty(), onDismissRequest = { expanded = false }) {
            // The destructured title here is each choice's label, not the row's title. The menu is
            // closed before the choice's action runs.
            options.forEach { (title, action) ->
                DropdownMenuItem(
                    text = { ChiefText(title, ChiefType.small, c.text) },
                    onClick = { expanded = false; action() },
                )
            }
        }
    }
}

/**
 * Lets the person ask Chief to change a cap through a chat. An empty chat shows a hint, a
 * non-empty one shows the log with stop and resume handlers, and a composer appears only while no
 * run is going. lastFeedback switches the wording and is passed to sendChange as the version id,
 * so a non-null value makes the next message change that written change rather than the cap
 * itself.
 */
@Composable
fun CapImproveBox(
    model: CapsModel,
    item: CapItem,
    lastFeedback: String? = null,
) {
    val colors = Chief.colors
    // The URI handler is read here because composition locals can only be read during composition.
    // The remembered openUri below wraps it.
    val uriHandler = LocalUriHandler.current
    // A cap with no id has no improve chat, so nothing at all is drawn for it.
    val capId = item.capId ?: return
    val chat = model.improveChat(capId)
    val busy = model.acting || model.working
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        // The heading and hint wording depend only on whether lastFeedback is null.
        Eyebrow(if (lastFeedback == null) "Improve this cap" else "Change it more")
        if (chat.entries.isEmpty()) {
            ChiefText(
                if (lastFeedback == null) {
                    "Say what it should do differently. Chief writes the change; nothing changes until you use it."
                } else {
                    "Say what's still not right, and Chief changes this change. Nothing changes until you use it."
                },
                ChiefType.small,
                colors.textSecondary,
            )
        } else {
            // The handlers are remembered per model and item, so BuilderLog receives the same
            // lambda instances across recompositions.
            val onStart = remember(model, item) { { stopImprove(model, item) } }
            val onReset = remember(model, item) { { pickUpImprove(model, item) } }
            // Each worked entry ends with ImproveEnd. isLast becomes its awake flag, so only the
            // newest entry offers buttons.
            BuilderLog(chat, onStart, onReset) { run, isLast ->
                val openUri = remember(uriHandler) { { page: String -> uriHandler.openUri(page) } }
                ImproveEnd(run, isLast, model, item, openUri)
            }
        }
        // A failure shows under the log whether or not the chat is empty.
        chat.failure?.let { failure -> CapsNote(NoteTone.DANGER, failure.message) }
        // While a run is going there is no composer, so a second message cannot be sent on top of
        // it.
        if (!chat.running) {
            // A pending question from Chief takes over the composer. The words go out as an
            // answer, not as a new change request.
            if (model.improving is ImproveStep.Question) {
                val onSend = remember(model, item) { { words: String -> sendAnswer(model, item, words) } }
                BuilderComposer(chat, "Your answer", "Answer", !busy, onSend)
            } else {
                val title = if (lastFeedback == null) "What it should do differently" else "What's still not right"
                val action = if (lastFeedback == null) "Improve" else "Change it more"
                // Keyed on lastFeedback as well, so switching between improving the cap and
                // changing a change rebuilds the handler with the right version id.
                val onSend = remember(model, item, lastFeedback) {
                    { words: String -> sendChange(model, item, lastFeedback, words) }
                }
                BuilderComposer(chat, title, action, !busy, onSend)
            }
        }
    }
}

/** Stops the cap's improve run. */
private fun stopImprove(model: CapsModel, item: CapItem) {
    // This and the next three helpers run their suspend call on the model's scope and return at
    // once, without waiting for the result.
    model.scope.launch { stopImprovingCap(model, item) }
}

/** Picks the cap's interrupted improve run up again. */
private fun pickUpImprove(model: CapsModel, item: CapItem) {
    model.scope.launch { pickUpImprovingCap(model, item) }
}

/** Answers the question Chief asked while improving the cap. */
private fun sendAnswer(model: CapsModel, item: CapItem, words: String) {
    model.scope.launch { answerImprovingCap(model, item, words) }
}

/** Asks for the cap to change; with a [versionId], for that change to change again. */
private fun sendChange(model: CapsModel, item: CapItem, versionId: String?, words: String) {
    // For example, a null versionId with the words "shorter" calls model.improve, while a
    // versionId of "v2" sends the same words with that id to improveCapWithVersion.
    model.scope.launch {
        if (versionId == null) model.improve(item, words) else improveCapWithVersion(model, item, words, versionId)
    }
}

// The settings section of a cap card lays out the ask-before, call, spend, run,
// turn and end rows, and wires each choice to its change handler.
@Composable
internal fun CapSettingsSection(model: CapsModel, item: CapItem, page: CapPage) {
    // Only a MADE item has settings. The check's message comes from MadeItemLock, passed by
    // reference.
    pre(item.kind == CapItem.Kind.MADE, ::MadeItemLock)
    val c = Chief.colors
    val ask = LocalAskChief.current
    // Every row turns its choice into one CapChange and sends it through changeSettings.
    val change: (CapChange) -> Unit = { model.changeSettings(item, it) }
    val busy = model.acting || model.working
    // If the current Ask before value is not among the offered modes, it counts as blocked: the
    // row's value gets " (blocked)" appended and a warning appears below.
    val allowed = page.askBefore in page.askBeforeModes
    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
        horizontalAlignment = Alignment.Start,
    ) {
        Eyebrow("Settings")
        // When the page has asks text, it is shown first, above the rows.
        page.asks?.let {
            ChiefText(text = it, type = ChiefType.small, color = c.textSecondary)
        }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.fillMaxWidth().chiefCard(colors = c),
        ) {
            SettingRow(
                title = "Ask before",
                value = CapSettingsWords.ask(page.askBefore) + if (allowed) "" else " (blocked)",
                busy = busy,
                options = page.askBeforeModes.map {
                    // With no modes offered this list is empty, so the row shows its value but
                    // cannot open.
                    CapSettingsWords.ask(it) to { change(CapChange.Ask(it)) }
                },
            )
            Divider()
            // The first-message row appears only when call asks exist and send messages. Each
            // optional row draws its own divider, so no divider is doubled when a row is left out.
            page.callAsks?.takeIf { it.sends }?.let { s ->
                SettingRow(
                    title = "Ask before writing to someone new",
                    value = if (s.askFirstMessage) "On" else "Off",
                    busy = busy,
                    options = listOf(
                        "On" to { change(CapChange.FirstMessage(true)) },
                        "Off" to { change(CapChange.FirstMessage(false)) },
                    ),
                )
                Divider()
            }
            // Each preset limit is sent as a double, together with the call's currency and its
            // words. "No limit" sends a null amount with "week".
            page.callAsks?.takeIf { it.spends }?.let { s ->
                SettingRow(
                    title = "Spending limit",
                    value = CapSettingsWords.spend(s),
                    busy = busy,
                    options = CapSettingsWords.LIMITS.map { (cents, words) ->
                        CapSettingsWords.limit(cents.toDouble(), s.currency, words) to
                            { change(CapChange.SpendLimit(cents.toDouble(), s.currency, words)) }
                    } + ("No limit" to { change(CapChange.SpendLimit(null, s.currency, "week")) }),
                )
                Divider()
            }
            // Offers fixed caps from 1 to 60 runs an hour, plus "As usual", which sends null
            // instead of a number.
            SettingRow(
                title = "Runs an hour",
                value = CapSettingsWords.runs(page),
                busy = busy,
                options = listOf(1, 5, 10, 30, 60).map { runs ->
                    "At most $runs" to { change(CapChange.RunsPerHour(runs)) }
                } + ("As usual" to { change(CapChange.RunsPerHour(null)) }),
            )
            Divider()
            // Offers fixed totals from 10 to 500 turns. "Never run out" is its own change,
            // separate from "As usual", which sends a null count.
            SettingRow(
                title = "Turns",
                value = CapSettingsWords.turns(page),
                busy = busy,
                options = listOf(10, 50, 100, 500).map { turns ->
                    "$turns in all" to { change(CapChange.Turns(turns)) }
                } + listOf(
                    "Never run out" to { change(CapChange.UnlimitedTurns) },
                    "As usual" to { change(CapChange.Turns(null)) },
                ),
            )
            Divider()
            // This last row has no divider after it. The week and month choices send a Span rather
            // than a date.
            SettingRow(
                title = "Ends",
                value = CapSettingsWords.end(page.expiresAt),
                busy = busy,
                options = listOf(
                    "A week later" to { change(CapChange.Extend(CapChange.Span.WEEK)) },
                    "A month later" to { change(CapChange.Extend(CapChange.Span.MONTH)) },
                    "Never" to { change(CapChange.NoEnd) },
                ),
            )
        }
        // The rule read here is named in what Chief is asked, so it knows which rule to stop.
        page.tellEachUse?.let { told ->
            ChiefText(
                text = "You asked to be told whenever it's used.",
                type = ChiefType.small,
                color = c.textSecondary,
            )
            // The request is sent through LocalAskChief as words, not as a CapChange, and the
            // button is disabled while the model is busy.
            ChiefButton(
                onClick = { ask("Stop telling me each time my cap \u201c${item.title}\u201d is used: ${told.summary}") },
                kind = ButtonKind.SECONDARY,
                compact = true,
                enabled = !busy,
            ) {
                ChiefText(text = "Stop telling me", type = ChiefType.small)
            }
        }
        // Empty modes also make allowed false, so this branch is checked first and only one
        // warning ever shows.
        if (page.askBeforeModes.isEmpty()) {
            CapsNote(
                tone = NoteTone.WARNING,
                words = "Chief did not provide supported Ask before choices. Refresh this cap before changing this setting.",
            )
        } else if (!allowed) {
            CapsNote(
                tone = NoteTone.WARNING,
                words = "This cap is blocked by its unsupported Ask before setting. Choose a supported option explicitly to resume.",
            )
        }
        // List equality depends on order: the note shows only for exactly NEVER followed by
        // CHANGES, not for the reverse order or for a list with more modes.
        if (page.askBeforeModes == listOf(AskBefore.NEVER, AskBefore.CHANGES)) {
            ChiefText(
                text = "Never and Before changes allow selected reads and peer consultation automatically. This cap grants no private-resource write program. Every time is unsupported.",
                type = ChiefType.small,
                color = c.textMuted,
            )
        }
    }
}

/** What the settings section's precondition names. */
private fun MadeItemLock(): String = "only a cap the person made has settings"

/** Lists the guests' suggestions for the item, each on its own card; shows nothing when there are none. */
@Composable
fun CapSuggestionsSection(model: CapsModel, item: CapItem, ideas: List<CapSuggestion>) {
    if (ideas.isEmpty()) return
    val colors = Chief.colors
    // While the model is acting or working, both buttons on every card are disabled.
    val locked = model.acting || model.working
    Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Eyebrow("Suggestions from guests")
            CountBadge(ideas.size, CountTone.WAITING, true)
        }
        for (suggestion in ideas) {
            Column(
                modifier = Modifier.fillMaxWidth().chiefCard(colors).padding(Space.s3),
                verticalArrangement = Arrangement.spacedBy(Space.s2),
            ) {
                // A suggestion with no guest name is credited to "A guest".
                ChiefText(
                    "${suggestion.guest ?: "A guest"} suggested",
                    ChiefType.uiStrong.at(13.5f), colors.text,
                )
                ChiefText(suggestion.words, ChiefType.body.at(15f), colors.textSecondary)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Space.s2),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only a live item can take on a guest's suggestion.
                    if (item.state.isLive()) {
                        // The action is launched on the model's scope and receives the whole
                        // suggestion, not just its words.
                        ChiefButton(
                            { model.scope.launch { improveCapWithSuggestion(model, item, suggestion) } },
                            kind = ButtonKind.SECONDARY, true, enabled = !locked,
                        ) { ChiefText("Use these") }
                    }
                    // Leaving a suggestion out is offered for every item, live or not.
                    ChiefButton(
                        { model.scope.launch { dismissSuggestion(model, suggestion) } },
                        kind = ButtonKind.QUIET, true, enabled = !locked,
                    ) { ChiefText("Leave them out") }
                }
            }
        }
    }
}

/** A guest's suggested words, shown as a quote beside a thin vertical rule. */
@Composable
fun GuestQuote(suggestion: CapSuggestion) {
    val colors = Chief.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(Space.s3),
        verticalAlignment = Alignment.Top,
    ) {
        // The 3 dp bar is at least 40 dp tall, so even a one-line quote gets a visible rule.
        Box(Modifier.width(3.dp).heightIn(min = 40.dp).background(colors.lineStrong))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            val guest = suggestion.guest ?: "A guest"
            ChiefText(
                "$guest, a guest you shared it with, suggested:",
                ChiefType.small, colors.textSecondary,
            )
            ChiefText(
                "“${suggestion.words}”", ChiefType.quote, colors.text,
            )
        }
    }
}

/** Bordered offer box: its summary, then what it does and what it limits. */
@Composable
internal fun OfferSection(
    title: String,
    offer: CapOffer,
    /* Lines of [offer] not found in this one are marked with the [pillOnChange] pill. */
    matched: CapOffer,
    pillOnChange: String?,
    pillTone: PillTone,
) {
    val colors = Chief.colors
    // Lines are compared by exact text, with does and limits pooled together. For example, if
    // matched does is ["Reads mail"] and offer does is ["Reads mail", "Sends mail"], only "Sends
    // mail" gets the pill. A line that moves from does to limits stays unmarked, and a null
    // pillOnChange marks nothing.
    val matchedLines = (matched.does + matched.limits).toSet()
    Column(
        Modifier
            .fillMaxWidth()
            .chiefCard(colors)
            .padding(Tokens.Space.s4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        ChiefText(title, ChiefType.subheading.at(15.5f), colors.text, modifier = Modifier.semantics { heading() })
        // An empty summary is left out rather than drawn as a blank line.
        if (offer.summary.isNotEmpty()) ChiefText(offer.summary, ChiefType.body.at(15f), colors.textSecondary)
        // Lines from does get a check icon; lines from limits get a lock icon.
        offer.does.forEach { OfferLine(it, ChiefIcon.CHECK, if (it in matchedLines) null else pillOnChange, pillTone) }
        offer.limits.forEach { OfferLine(it, ChiefIcon.LOCK, if (it in matchedLines) null else pillOnChange, pillTone) }
    }
}

/** One offer line: icon, text and an optional pill. */
@Composable
internal fun OfferLine(text: String, icon: ChiefIcon, changedPill: String?, pillTone: PillTone) {
    val colors = Chief.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.Top,
    ) {
        ChiefIconView(icon, colors.textSecondary, Tokens.Size.iconSmall, modifier = Modifier.padding(top = 2.dp))
        ChiefText(text, ChiefType.small, colors.text, modifier = Modifier.weight(1f))
        // When there is no pill, the text takes all the width after the icon.
        if (changedPill != null) StatePill(changedPill, pillTone)
    }
}

/** Full-width hairline in the line colour. */
@Composable
internal fun Divider() {
    Box(
        Modifier
            .fillMaxWidth()
            .height(Tokens.Border.hairline)
            .background(Chief.colors.line)
    )
}

/** Says where a change came from: the agent's ask or the person's own words; null when there are no words. */
internal fun changeFrom(words: String?, asked: Boolean): String? =
    words?.let { (if (asked) "Your agent asked: \u201c" else "Changed from your words: \u201c") + it + "\u201d." }

/**
 * Heads a change review. It shows a note on what changes, what the cap uses, where the change came
 * from along with any answers given, and then a quote for each guest suggestion behind the change.
 */
@Composable
fun ReviewHead(view: CapChangeView) {
    val colors = Chief.colors
    // A stated change takes precedence over same. When neither applies, no note is drawn.
    if (view.changes != null) {
        CapsNote(NoteTone.INFO, "What changes: ${view.changes}")
    } else if (view.same) {
        CapsNote(NoteTone.INFO, "It says it does the same as now; the change is in how it does it.")
    }
    view.uses?.let { uses ->
        ChiefText(uses, ChiefType.small, colors.textSecondary)
    }
    // For example, request "make it shorter" with byAgent false gives Changed from your words:
    // “make it shorter”. A null request gives null, so only the answers part can remain.
    val from = changeFrom(view.request, view.byAgent)
    // For example, answers ["yes", "weekly"] give Answered: “yes”; “weekly”. An empty list gives
    // null, so there is no Answered part.
    val answered =
        view.answers
            .takeIf { it.isNotEmpty() }
            ?.joinToString("; ", "Answered: ", ".") { "\u201c$it\u201d" }
    // When both parts are null this string is empty and the line is skipped.
    val said = listOfNotNull(from, answered).joinToString(" ")
    if (said.isNotEmpty()) {
        ChiefText(said, ChiefType.small, colors.textSecondary)
    }
    for (suggestion in view.suggestions) {
        GuestQuote(suggestion)
    }
}

/**
 * The status checks come first, so a waiting or declined person shows that status even when not
 * live. A live person with no visit time shows "Talking with you".
 */
fun shareWords(person: CapShareLink.Person): String =
    when {
        person.status == "waiting" -> "Waiting to be let in"
        person.status == "declined" -> "Not let in"
        !person.live -> "Ended"
        // A live, let-in person with a last visit shows "Last here" followed by GuestWords.ago of
        // that time.
        person.lastVisitAt != null -> "Last here ${GuestWords.ago(person.lastVisitAt!!)}"
        else -> "Talking with you"
    }

/**
 * With no guest name, the sentence credits "a guest".
 */
fun improveWithWords(idea: CapSuggestion): String =
    "Improve it with ${idea.guest ?: "a guest"}'s suggestion."

/**
 * Draws the end of one improve run in the chat log. When there is no answer it shows a stopped or
 * failed note; otherwise it shows the writer's notes and then one of four replies read from the
 * answer by ImproveStep.of. awake is true only for the newest run, and the key and review buttons
 * appear only then.
 */
@Composable
fun ImproveEnd(
    runState: BuilderEntry.Worked,
    awake: Boolean,
    model: CapsModel,
    item: CapItem,
    onOpenUrl: (String) -> Unit,
) {
    val colors = Chief.colors
    val answer = runState.answer
    // No answer means the run ended without output. STOPPED gets its own wording, and any other
    // status is treated as not finished.
    if (answer == null) {
        ChiefText(
            if (runState.status == RunStatus.STOPPED) {
                "Stopped. Say it again to go on."
            } else {
                "Chief couldn't finish this. Say it again to try again."
            },
            ChiefType.voice,
            colors.text,
        )
        return
    }
    // The notes are drawn before the step, whatever kind of step follows.
    WriterNotes(answer)
    when (val step = ImproveStep.of(answer)) {
        is ImproveStep.Question -> {
            ChiefText(step.question, ChiefType.voice, colors.text)
            // Each assumption gets its own line under the question.
            step.assumptions.forEach { note ->
                ChiefText(
                    "Meanwhile it assumes: $note",
                    ChiefType.small,
                    colors.textSecondary,
                )
            }
        }

        is ImproveStep.Refused -> ChiefText(step.why, ChiefType.voice, colors.text)

        is ImproveStep.NeedsKey -> {
            ChiefText(step.message, ChiefType.voice, colors.text)
            // Only web links get a button.
            val safeUrl = step.url?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
            // The button needs both the awake flag and a web link; without either, only the
            // message shows.
            if (awake && safeUrl != null) {
                ChiefButton({ onOpenUrl(safeUrl) }, ButtonKind.SECONDARY, true) {
                    Text(stringResource(R.string.builder_add_key))
                }
            }
        }

        is ImproveStep.Written -> {
            ChiefText(
                "I wrote the change: ${step.change.title}. Nothing changes until you use it.",
                ChiefType.voice,
                colors.text,
            )
            // No review button for the change that is already under review.
            if (
                awake && model.reviewing?.versionId != step.change.versionId
            ) {
                // This button is enabled only while the model is neither acting nor working.
                ChiefButton(
                    { model.scope.launch { markReviewWritten(model, item) } },
                    ButtonKind.SECONDARY,
                    true,
                    enabled = !model.acting && !model.working,
                ) {
                    Text(stringResource(R.string.cap_review_change))
                }
            }
        }
    }
}

@Composable
internal fun CapKeepForm(model: CapsModel, close: () -> Unit) {
    val colors = Chief.colors
    // Both fields start empty and are held only in this composition.
    var link by remember { mutableStateOf("") }
    var label by remember { mutableStateOf("") }
    ManageSection("Keep a cap someone gave you") {
        ChiefField(link, { link = it }, "The cap's link", Modifier.fillMaxWidth())
        ChiefField(label, { label = it }, "What it is, in your words", Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            ChiefButton(
                {
                    // The values are copied before launching, so what is kept is what the fields
                    // held at the tap, even if they are edited while addHeld runs.
                    val keptLink = link
                    val keptLabel = label
                    // Only a true result from addHeld clears and closes the form. On false, the
                    // fields keep their text for another try.
                    model.scope.launch {
                        // Once kept, the form is cleared and closed.
                        if (model.addHeld(keptLink, keptLabel)) {
                            link = ""
                            label = ""
                            close()
                        }
                    }
                },
                ButtonKind.SECONDARY,
                true,
                enabled = !(link.isBlank() || label.isBlank() || model.acting || model.working),
            ) { ChiefText("Keep it", ChiefType.compact) }
            // Cancel is never disabled, and it closes the form without clearing the fields.
            ChiefButton(close, ButtonKind.QUIET, true) { ChiefText("Cancel", ChiefType.small) }
        }
        ChiefText(
            "Chief keeps its link for you, so your agents can use it. It stays its maker's, to revoke.",
            ChiefType.small, color = colors.textMuted,
        )
    }
}
