/*
 * Draws, with Compose, the conversation that fills in a cap template one step at a time.
 * TemplateConversationView is the entry point. With no conversation it offers to open one.
 * Otherwise it picks one step from the conversation's state, checked in this order: a handoff
 * (HandoffView, plus DraftStep once a draft is done), a waiting need (NeedStep), or the current
 * question (QuestionStep) or finished draft (DraftStep). It then ends with Summary and a preview
 * link. Choice, PersonSays, ChiefSays and SummaryRow are the shared building blocks, and actions
 * that change the conversation are launched on a remembered coroutine scope and reach
 * CapGalleryModel, often through model.act.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.TemplateAct
import ai.selrira.chief.client.places.TemplateConversation
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.chiefCard
import ai.selrira.chief.theme.Tokens.Radius
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import kotlinx.coroutines.launch
import ai.selrira.chief.client.places.TemplateQuestion
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.theme.Tokens.Border
import ai.selrira.chief.theme.Tokens.Size
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import kotlinx.coroutines.CoroutineScope
import ai.selrira.chief.client.places.CapLifetime
import ai.selrira.chief.client.places.TemplateDraft
import ai.selrira.chief.guard.KeyboardActions
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalContentColor
import androidx.compose.ui.text.input.ImeAction
import ai.selrira.chief.client.places.ConnectWay
import ai.selrira.chief.client.places.NeedState
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import ai.selrira.chief.client.places.AnsweredLine
import ai.selrira.chief.contract.pre
import androidx.compose.ui.semantics.heading

/** The week, Monday first. */
val TEMPLATE_DAYS = listOf(
    "mon" to "Mon", "tue" to "Tue", "wed" to "Wed", "thu" to "Thu",
    "fri" to "Fri", "sat" to "Sat", "sun" to "Sun",
)

/** Every quarter hour of the day as "HH:mm", from 00:00. */
val QUARTER_HOURS: List<String> = (0 until 96).map {
    "%02d:%02d".format(it / 4, (it % 4) * 15)
}.also { check(ContractKind.POSTCONDITION, it.size == 96) { "every quarter hour" } }

/** A small labelled choice: a chief button that opens a menu of [options]. */
@Composable
fun Choice(
    value: String,
    options: List<String>,
    description: String,
    choose: (String) -> Unit,
) {
    // Whether the menu is showing; it is held per Choice in composition, so the menu starts closed
    // and stays open or closed across recompositions.
    var menuOpen by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // Remembered once, so the button receives the same click lambda on every recomposition
        // instead of a new one each time.
        val openMenu = remember { { menuOpen = true } }
        // The spoken label joins the description with the raw value, while the visible text swaps
        // underscores for spaces: value "all_day" with description "From" is announced as "From:
        // all_day" but shown as "all day".
        ChiefButton(
            onClick = openMenu,
            kind = ButtonKind.SECONDARY,
            enabled = true,
            modifier = Modifier.semantics { contentDescription = "$description: $value" },
        ) { ButtonText(value.replace('_', ' ')) }
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false },
        ) {
            // Each option's lambda is remembered per choose callback and option, so an unchanged
            // list reuses its lambdas; a new choose lambda from the caller rebuilds them.
            options.forEach { option ->
                val take = remember(choose, option) {
                    {
                        choose(option)
                        // The menu closes right after the choice is reported, so one tap both
                        // picks and dismisses.
                        menuOpen = false
                    }
                }
                DropdownMenuItem(
                    text = { ChiefText(option.replace('_', ' '), style = ChiefType.body) },
                    onClick = take,
                )
            }
        }
    }
}

/** The person's words: a bubble at the end of the row. */
@Composable
fun PersonSays(text: String) {
    val colors = Chief.colors
    // fillMaxWidth with CenterEnd pushes the bubble to the end edge, and widthIn caps it at 320dp
    // so long text wraps instead of spanning the row.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        ChiefText(
            text = text,
            style = ChiefType.body,
            color = colors.text,
            modifier = Modifier
                .widthIn(max = 320.dp)
                .background(colors.bubble, RoundedCornerShape(Radius.lg))
                .padding(horizontal = Space.s3, vertical = Space.s2),
        )
    }
}

/** Chief's words, presented as such in a chief card. Nothing is drawn for a
 *  blank [text]. */
@Composable
fun ChiefSays(text: String) {
    // Returning before anything is emitted means an empty or whitespace-only text leaves no empty
    // card; NeedStep reaches this case when it has neither an ask nor a hint.
    if (text.isBlank()) return
    val colors = Chief.colors
    Column(
        modifier = Modifier.fillMaxWidth().chiefCard(colors).padding(Space.s3),
        verticalArrangement = Arrangement.spacedBy(Space.s1),
        horizontalAlignment = Alignment.Start,
    ) {
        // The fixed "Chief" label above the words marks who is speaking.
        ChiefText("Chief", style = ChiefType.label, color = colors.textMuted)
        ChiefText(text, style = ChiefType.body, color = colors.text)
    }
}

/**
 * The device's zones: UTC, then every named zone (those with a '/') sorted.
 */
fun timeZones(): List<String> =
    (listOf("UTC") + ZoneId.getAvailableZoneIds()
        .filter { it.contains('/') && it != "UTC" }
        .sorted())
        .also {
            // UTC is prepended and filtered out of the rest, so the list starts with UTC and holds
            // each id once; any id without a '/' other than UTC never appears.
            check(ContractKind.POSTCONDITION, it.first() == "UTC" && it.toSet().size == it.size) { "each once" }
        }

/**
 * Shows the handoff exchange: the person's words, then Chief's reply. That reply is the handoff's
 * own text when conversation.model is true, and otherwise a fixed note that points to the person's
 * own agent. Nothing is drawn when there is no handoff. A running builder from model.chat.current
 * appears with stop and pick-up actions. Below it come an adapt button and a "not now" button that
 * sends TemplateAct.Back.
 */
@Composable
fun HandoffView(model: CapGalleryModel, conversation: TemplateConversation) {
    val handoff = conversation.handoff ?: return
    val scope = rememberCoroutineScope()
    PersonSays(handoff.words)
    ChiefSays(
        if (conversation.model) handoff.said
        else "${conversation.title} can't do that as it is, and this Chief has no " +
            "model to change it with. Your own agent can: ask it to adapt " +
            "${conversation.title} with chief_cap_author."
    )
    // model.chat.current is read on each recomposition; BuilderRun appears only while it is
    // non-null, with its stop and resume actions launched on this scope.
    val run = model.chat.current
    if (run != null) BuilderRun(
        run,
        true,
        { scope.launch { model.stopAdapting() } },
        { scope.launch { model.pickUpAdapting() } },
    ) { _, _ -> }
    // Adapting is only offered while this Chief has a model and the conversation is still open.
    if (!model.adapting && conversation.model && conversation.done == null) {
        // Both buttons below are disabled while model.working is true, so neither can be tapped
        // while the model reports work in progress.
        ChiefButton(
            { scope.launch { model.adapt() } },
            ButtonKind.PRIMARY,
            true,
            enabled = !model.working,
        ) {
            Text("adapt")
        }
    }
    // Shown whatever the adapting state, so once the model is idle the person can always leave
    // through TemplateAct.Back.
    ChiefButton(
        { scope.launch { model.act(TemplateAct.Back) } },
        ButtonKind.QUIET,
        true,
        enabled = !model.working,
    ) {
        Text("not now")
    }
}

// Controls for a DaysHours question: the days, the from and to times, and the time zone.
@Composable
fun DaysHoursControls(
    model: CapGalleryModel,
    question: TemplateQuestion,
    hours: TemplateQuestion.DaysHours,
) {
    val c = Chief.colors
    val scope = rememberCoroutineScope()
    val systemZone = ZoneId.systemDefault().id
    // All four picks are keyed on question.id: a new question starts from its own saved values,
    // while recompositions of the same question keep the person's edits.
    var days by remember(question.id) { mutableStateOf(hours.days.toSet()) }
    var from by remember(question.id) { mutableStateOf(hours.from) }
    var to by remember(question.id) { mutableStateOf(hours.to) }
    // A zone never chosen starts at the device's zone id, such as "Europe/Paris", and hours.zone
    // is ignored.
    var zone by remember(question.id) { mutableStateOf(if (hours.chosen) hours.zone else systemZone) }

    // Day chips.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s1), verticalArrangement = Arrangement.spacedBy(Space.s1)) {
        // Chips follow TEMPLATE_DAYS order, Monday first, whatever order hours.days arrived in.
        TEMPLATE_DAYS.forEach { (code, label) ->
            val selected = code in days
            val chipShape = RoundedCornerShape(Radius.pill)
            // A tap toggles the day in or out of the set. Role.Checkbox and the selected flag let
            // accessibility services read each chip as an on/off item, and heightIn keeps the
            // touch area at least Size.target tall.
            Box(
                modifier = Modifier
                    .heightIn(min = Size.target)
                    .clickable(role = Role.Checkbox) { days = if (selected) days - code else days + code }
                    .semantics { this.selected = selected },
                contentAlignment = Alignment.Center,
            ) {
                ChiefText(
                    label, ChiefType.compact,
                    if (selected) c.accentText else c.text,
                    modifier = Modifier
                        .background(if (selected) c.accentSoft else c.surface, chipShape)
                        .border(Border.hairline, if (selected) c.accentLine else c.line, chipShape)
                        .padding(horizontal = Space.s3, vertical = 6.dp),
                )
            }
        }
    }
    // Hours.
    Row(horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalAlignment = Alignment.CenterVertically) {
        ChiefText("From", ChiefType.small, c.textSecondary)
        // Both ends pick from the 96 quarter-hour strings; index 37, for example, is 37 / 4 = 9
        // hours and 37 % 4 * 15 = 15 minutes, giving "09:15".
        Choice(value = from, options = QUARTER_HOURS, "From", choose = { from = it })
        ChiefText("to", ChiefType.small, c.textSecondary)
        Choice(value = to, options = QUARTER_HOURS, "To", choose = { to = it })
    }
    // The time zone: the saved choice if there is one, else the phone's; the user can change it.
    Row(horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalAlignment = Alignment.CenterVertically) {
        ChiefText("Time zone", ChiefType.small, c.textSecondary)
        // The zone list is built once for this control's time in composition, since timeZones
        // filters and sorts every available id.
        val zones = remember { timeZones() }
        Choice(value = zone, options = zones, "Time zone", choose = { zone = it })
    }
    // contextual is tested first, so when both flags are true the note speaks of the calendar's
    // zone.
    ChiefText(
        when {
            hours.contextual -> "Uses the selected calendar's time zone."
            hours.chosen -> "Uses your saved choice."
            else -> "Your phone's time zone; choose the zone your hours follow."
        },
        ChiefType.small, c.textMuted,
    )
    // Save needs at least one day; with none picked it stays disabled, so submitHours never
    // receives an empty set from this button.
    ChiefButton(
        { submitHours(scope, model, question, systemZone, days, from, to, zone) },
        ButtonKind.PRIMARY,
        true,
        enabled = days.isNotEmpty() && !model.working,
    ) {
        ChiefText("Save", ChiefType.compact, Chief.colors.text)
    }
}

/** Answers the question with the days picked, in the week's order, the hours, and the zone they follow. */
private fun submitHours(
    scope: CoroutineScope,
    model: CapGalleryModel,
    question: TemplateQuestion,
    systemZone: String,
    days: Set<String>,
    from: String,
    to: String,
    zone: String,
) {
    // Rebuilds the set in week order: picked {"fri", "mon"} becomes ["mon", "fri"].
    val picked = TEMPLATE_DAYS.map { it.first }.filter { it in days }
    // The device zone is sent beside the picked zone, so the answer carries both even when they
    // are the same id.
    scope.launch {
        model.act(TemplateAct.Answer(question.id, days = picked, from = from, to = to, zone = zone, deviceZone = systemZone))
    }
}

/**
 * Shows a finished draft. A draft with problems gets danger notes and no way to create it.
 * Otherwise it shows what changed, a card listing what another agent could do and its limits, and
 * a sign-in button for each allow entry. After those come a lifetime pick and a Create button that
 * hands draft and lifetime to model.create. When conversation.model is true, a free-text field
 * below sends TemplateAct.Beyond in both cases.
 */
@Composable
fun DraftStep(
    model: CapGalleryModel,
    conversation: TemplateConversation,
    draft: TemplateDraft,
    onEvent: (String) -> Unit,
) {
    val palette = Chief.colors
    val scope = rememberCoroutineScope()
    // Both choices start over whenever a new version of the draft arrives.
    var lifetime by remember(draft.versionId) { mutableStateOf(CapLifetime.WEEK) }
    var more by remember(draft.versionId) { mutableStateOf("") }

    // With problems, only the message and one danger note per problem are drawn; the creation
    // controls in the else branch are skipped, but the free-text field below still appears when
    // conversation.model is true.
    if (draft.problems.isNotEmpty()) {
        ChiefSays(
            "Filled in with your answers, ${conversation.title} did not pass Chief's " +
                "checks: Chief's mistake, not yours. Change an answer, or tell me what " +
                "it should do.",
        )
        for (problem in draft.problems) CapsNote(NoteTone.DANGER, problem)
    } else {
        ChiefSays(
            if (draft.adapted) {
                "Here is ${conversation.title}, changed as you asked and checked. Nobody " +
                    "has it until you create it and share its link."
            } else {
                "That's everything. Here is ${conversation.title}, filled in with your " +
                    "answers and checked. Nobody has it until you create it and share its " +
                    "link."
            },
        )
        // The column is emitted only when at least one of the two texts exists, so an empty column
        // adds no spacing.
        if (draft.changes != null || draft.uses != null) {
            Column(
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
                horizontalAlignment = Alignment.Start,
            ) {
                draft.changes?.let {
                    ChiefText("What changed: $it", type = ChiefType.small, color = palette.text)
                }
                draft.uses?.let {
                    ChiefText(it, type = ChiefType.small, color = palette.textSecondary)
                }
            }
        }
        Column(
            modifier = Modifier.fillMaxWidth().chiefCard(palette).padding(Tokens.Space.s3),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            horizontalAlignment = Alignment.Start,
        ) {
            ChiefText(draft.title, type = ChiefType.subheading, color = palette.text)
            draft.summary?.let {
                ChiefText(it, type = ChiefType.small, color = palette.textSecondary)
            }
            // Each entry in draft.does becomes a check-marked row, and draft.limits then follow as
            // muted lines with no icon.
            Eyebrow("Another agent will be able to")
            for (line in draft.does) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                    verticalAlignment = Alignment.Top,
                ) {
                    ChiefIconView(
                        ChiefIcon.CHECK,
                        tint = palette.success,
                        size = Tokens.Size.iconSmall,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                    ChiefText(line, type = ChiefType.small, color = palette.text, modifier = Modifier.weight(1f))
                }
            }
            for (line in draft.limits) {
                ChiefText(line, type = ChiefType.small, color = palette.textMuted)
            }
        }
        draft.missing?.let { CapsNote(NoteTone.WARNING, it) }
        // One button per allow entry: model.signIn receives the service and extras, and a non-null
        // result goes to onEvent, which TemplateConversationView wires to openPage.
        for (allow in draft.allow) {
            ChiefButton(
                onClick = { scope.launch { model.signIn(allow.service, null, allow.extras)?.let(onEvent) } },
                kind = ButtonKind.SECONDARY,
                compact = true,
                enabled = !model.working,
            ) {
                ChiefIconView(ChiefIcon.LINK, tint = LocalContentColor.current, size = Tokens.Size.iconSmall)
                ButtonText(allow.label)
            }
        }
        ChiefText("For how long?", type = ChiefType.uiStrong, color = palette.text)
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.Top,
        ) {
            // The lifetime in force is drawn as the PRIMARY button and flagged selected for
            // accessibility; a tap only sets local state, and nothing is sent until Create it.
            for ((choice, label) in listOf(
                CapLifetime.DAY to "1 day",
                CapLifetime.WEEK to "1 week",
                CapLifetime.FOREVER to "Forever",
            )) {
                ChiefButton(
                    onClick = { lifetime = choice },
                    kind = if (lifetime == choice) {
                        ButtonKind.PRIMARY
                    } else {
                        ButtonKind.SECONDARY
                    },
                    compact = true,
                    modifier = Modifier.semantics { selected = lifetime == choice },
                ) { ButtonText(label) }
            }
        }
        // Create uses whatever lifetime is picked, which is WEEK when the person never touched the
        // choice.
        ChiefButton(
            onClick = { scope.launch { model.create(draft, lifetime) } },
            kind = ButtonKind.PRIMARY,
            fullWidth = true,
            enabled = !model.working,
        ) { ButtonText("Create it") }
    }
    if (conversation.model) {
        // send does nothing for blank text or a busy model; the guard matters for the keyboard's
        // Send key, which calls send even while the button below is disabled. The field is not
        // emptied after sending and resets only when draft.versionId changes.
        val send: () -> Unit = {
            if (more.isNotBlank() && !model.working) scope.launch { model.act(TemplateAct.Beyond(more)) }
        }
        ChiefText("Anything else it should do?", type = ChiefType.uiStrong, color = palette.text)
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChiefField(
                value = more,
                onValueChange = { more = it },
                placeholder = "Such as: also send them a reminder the day before",
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { send() }),
            )
            ChiefButton(
                onClick = { send() },
                kind = ButtonKind.SECONDARY,
                compact = true,
                enabled = more.isNotBlank() && !model.working,
            ) { ButtonText("Change it") }
        }
    }
}

/**
 * Asks the person to supply something the template needs. In the "choose" state each option
 * becomes a button that picks a key through actNeedKey. In every other state each connect way
 * becomes a button passed to onConnect, plus a button that rereads the gallery. In both states a
 * free-text field sends the typed words through sendNeedWords.
 */
@Composable
fun NeedStep(
    model: CapGalleryModel,
    state: NeedState,
    onConnect: (ConnectWay) -> Unit,
    onSay: (String) -> Unit,
) {
    val c = Chief.colors
    val scope = rememberCoroutineScope()
    // An open answer, reset whenever the need changes.
    var typed by remember(state.need) { mutableStateOf("") }

    // Trims before checking, so "  my calendar " is sent as "my calendar" and whitespace alone
    // sends nothing; the field is cleared before the coroutine starts.
    val submit: () -> Unit = {
        val words = typed.trim()
        if (words.isNotEmpty()) {
            typed = ""
            scope.launch { sendNeedWords(model, state, words) }
        }
    }

    // With neither ask nor hint the joined string is empty and ChiefSays draws nothing; with both,
    // they are joined by one space.
    ChiefSays(listOfNotNull(state.ask, state.hint).joinToString(" "))

    // The conversation's named text, when present, is shown as an info note above the choices.
    model.conversation?.named?.let { CapsNote(NoteTone.INFO, it) }

    if (state.state == "choose") {
        // One button per option, with its service when it has one.
        state.options.forEach { choice ->
            ChiefButton(
                { scope.launch { actNeedKey(model, state, choice.keyId) } },
                ButtonKind.SECONDARY,
                true,
                enabled = !model.working,
            ) {
                // An option with words "Work" and service "mail" reads "Work · mail"; with no
                // service the words stand alone.
                ButtonText("${choice.words}${choice.service?.let { " · $it" } ?: ""}")
            }
        }
    } else {
        // A way whose kind is "use" is drawn as the PRIMARY button, and every other kind is
        // SECONDARY.
        state.connect.forEach { way ->
            ChiefButton(
                { onConnect(way) },
                if (way.kind == "use") ButtonKind.PRIMARY else ButtonKind.SECONDARY,
                true,
                enabled = !model.working,
            ) {
                ChiefIconView(
                    ChiefIcon.KEY,
                    tint = LocalContentColor.current,
                    size = Tokens.Size.iconSmall,
                )
                ButtonText(way.label)
            }
        }
        // The label says the need is already handled elsewhere; the action only calls
        // rereadGallery and names no key.
        ChiefButton(
            { scope.launch { rereadGallery(model) } },
            ButtonKind.QUIET,
            true,
            enabled = !model.working,
        ) {
            ButtonText("That one's taken care of")
        }
    }

    // The open exit stays on both step kinds.
    Row(
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChiefField(
            value = typed,
            onValueChange = { typed = it },
            label = "Or say what to use, such as my Outlook calendar",
            modifier = Modifier.weight(1f),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { submit() }),
        )
        ChiefButton(
            { submit() },
            ButtonKind.SECONDARY,
            true,
            enabled = typed.isNotBlank() && !model.working,
        ) {
            ButtonText("Say it")
        }
    }
}

/**
 * The answer card for a conversation question: the line already heard, the prompt,
 * tap choices for a fixed answer, an optional days-and-hours picker, and a free-text
 * field, with a back button when the question has one.
 */
@Composable
@Suppress("LongMethod")
fun QuestionStep(
    model: CapGalleryModel,
    conversation: TemplateConversation,
    question: TemplateQuestion,
) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // The free-text field holds what the operator is typing. Keyed on the question,
    // so each question starts from an empty field.
    val questionId = question.id
    val defaultAnswer = remember(questionId) { mutableStateOf("") }
    val heard = conversation.heard
    // The last heard answer, when there is one, is shown with a Review button that launches
    // editHeardAnswer through onHeardClick.
    if (heard != null) {
        val replaySpeech =
            remember(scope, model, heard) {
                { onHeardClick(scope, model, heard) }
            }
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChiefIconView(ChiefIcon.CHECK, colors.success, Tokens.Size.iconSmall)
            ChiefText(
                text = heard.words,
                style = ChiefType.small,
                color = colors.text,
                modifier = Modifier.weight(weight = 1f),
            )
            ChiefButton(
                onClick = replaySpeech,
                kind = ButtonKind.QUIET,
                true,
                enabled = !model.working,
                content = { ChiefText(text = "Review", style = ChiefType.uiStrong, color = Chief.colors.text) },
            )
        }
    }
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .chiefCard(colors = colors)
                .padding(Tokens.Space.s3),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        // Reads like "Chief · 2 of 5", built from question.number and question.of.
        ChiefText(
            text = "Chief \u00b7 " + question.number + " of " + question.of,
            style = ChiefType.label,
            color = colors.textMuted,
        )
        ChiefText(text = question.ask, style = ChiefType.uiStrong, color = colors.text)
        question.hint?.let { hint ->
            ChiefText(text = hint, style = ChiefType.small, color = colors.textSecondary)
        }
        // The usual answer, when the question names one.
        question.usually?.let { usually ->
            ChiefText(text = usually, style = ChiefType.small, color = colors.textMuted)
        }
        // A problem on the conversation appears as a danger note inside the card, above the answer
        // controls.
        conversation.problem?.let { problem ->
            CapsNote(tone = NoteTone.DANGER, words = problem)
        }
        // Tap answers are offered as buttons, so a fixed answer is one tap away
        // rather than something to type.
        if (question.taps.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
            ) {
                for (tap in question.taps) {
                    // Remembered per scope, model, question and tap; the trailing Unit makes the
                    // lambda return Unit instead of the Job from launch, which matches onClick's
                    // type.
                    val tapAction =
                        remember(scope, model, question, tap) {
                            {
                                scope.launch { answerTap(model, question, tap) }
                                Unit
                            }
                        }
                    ChiefButton(
                        onClick = tapAction,
                        kind = ButtonKind.SECONDARY,
                        true,
                        enabled = !model.working,
                        content = { TapButtonText(tap) },
                    )
                }
            }
        }
        // A days-and-hours question adds its picker.
        question.daysHours?.let { daysHours -> DaysHoursControls(model, question, daysHours) }
        // Keyed on the MutableState itself, not its text, so the remembered lambda reads the
        // latest text without being rebuilt on every keystroke.
        val submit =
            remember(scope, defaultAnswer, model, question) {
                { onSubmit(scope, defaultAnswer, model, question) }
            }
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The keyboard's Send key and the Answer button share the same submit, so both follow
            // the trim-and-clear rule in onSubmit.
            ChiefField(
                value = answerText(defaultAnswer),
                onValueChange = { text -> onAnswerChanged(defaultAnswer, text) },
                placeholder = question.placeholder,
                modifier = Modifier.weight(weight = 1f),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { onKeyboardSend(submit, this) }),
            )
            // Enabled only with non-blank text and an idle model; onSubmit checks the trimmed text
            // again for the keyboard path, which ignores this flag.
            ChiefButton(
                onClick = remember(submit) { { onSubmitClick(submit) } },
                kind = ButtonKind.PRIMARY,
                true,
                enabled = !answerText(defaultAnswer).isBlank() && !model.working,
                content = { ChiefText(text = "Answer", style = ChiefType.uiStrong, color = Chief.colors.text) },
            )
        }
        // Offered only when the question has a way back.
        question.back?.let { back ->
            val goBack =
                remember(scope, model, back) {
                    { onBackClick(scope, model, back) }
                }
            // question.back is passed unchanged to editBefore through onBackClick.
            ChiefButton(
                onClick = goBack,
                kind = ButtonKind.QUIET,
                true,
                enabled = !model.working,
                content = { ChiefText(text = "Back", style = ChiefType.uiStrong, color = Chief.colors.text) },
            )
        }
    }
}

/** Goes back to the heard answer's question, to answer it again. */
private fun onHeardClick(scope: CoroutineScope, model: CapGalleryModel, heard: AnsweredLine) {
    scope.launch { editHeardAnswer(model, heard) }
}

/** Sends the typed answer, trimmed; a blank one is not sent. The field empties once it is sent. */
private fun onSubmit(scope: CoroutineScope, typed: MutableState<String>, model: CapGalleryModel, question: TemplateQuestion) {
    // Trimming comes before the empty check, so a field holding only spaces neither sends nor
    // clears.
    val said = typed.value.trim()
    if (said.isEmpty()) return
    // Cleared before launching, so the field empties at once while the answer is still being sent.
    typed.value = ""
    scope.launch { sendAnswerSaid(model, question, said) }
}

/** What the answer field holds. */
private fun answerText(typed: MutableState<String>): String = typed.value

/** The answer field as typed. */
private fun onAnswerChanged(typed: MutableState<String>, text: String) {
    typed.value = text
}

/** The keyboard's send key submits like the Answer button. */
private fun onKeyboardSend(submit: () -> Unit, scope: KeyboardActionScope) {
    submit()
}

/** The Answer button submits. */
private fun onSubmitClick(submit: () -> Unit) {
    submit()
}

/** Goes back to the question before, to answer it again. */
private fun onBackClick(scope: CoroutineScope, model: CapGalleryModel, back: String) {
    scope.launch { editBefore(model, back) }
}

/**
 * Lists what has been gathered so far in a card. Key rows from summaryKeys come first, then
 * answered lines that can each be forgotten through editLine, then a count of questions left.
 * Nothing is drawn when both lists are empty.
 */
@Composable
fun Summary(
    model: CapGalleryModel,
    conversation: TemplateConversation,
) {
    if (conversation.summaryKeys.isEmpty() && conversation.summaryAnswers.isEmpty()) return
    val c = Chief.colors
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier.fillMaxWidth().chiefCard(c, true).padding(Tokens.Space.s3),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        Eyebrow("What I'll set up")
        // Key rows cannot be forgotten; answered lines can.
        conversation.summaryKeys.forEach { (title, value) -> SummaryRow(title, value, onForget = null) }
        conversation.summaryAnswers.forEach { line ->
            SummaryRow(line.ask, line.words, onForget = { scope.launch { editLine(model, line) } })
        }
        val left = conversation.left
        // left = 1 gives "One more question to go." and left = 3 gives "3 more questions to go.";
        // zero or less adds no line.
        if (left > 0) {
            val more = if (left == 1) "One more question to go." else "$left more questions to go."
            ChiefText(more, ChiefType.small, c.textMuted)
        }
    }
}

/**
 * One row with the title over the value. When onForget is given, a quiet Forget button sits at the
 * end and is announced as "Forget" followed by the title.
 */
@Composable
fun SummaryRow(title: String, value: String, onForget: (() -> Unit)?) {
    val c = Chief.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the text take the remaining width, leaving the Forget button its own
        // size.
        Column(Modifier.weight(1f)) {
            ChiefText(title, ChiefType.small, c.textSecondary)
            ChiefText(value, ChiefType.ui, c.text)
        }
        onForget?.let {
            ChiefButton(
                it, ButtonKind.QUIET, true,
                modifier = Modifier.semantics { contentDescription = "Forget $title" },
            ) {
                ChiefText("Forget", ChiefType.small, Chief.colors.textSecondary)
            }
        }
    }
}

/** The template conversation as its own view, one question at a time. */
@Composable
fun TemplateConversationView(
    model: CapGalleryModel,
    templateId: String,
    openService: (String) -> Unit,
    openPage: (String) -> Unit,
    visit: (String) -> Unit,
) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    val back = remember(model) { { model.back() } }
    // Drawn before any early return, so the back button shows in every state, including while the
    // conversation is still loading.
    ChiefButton(back, ButtonKind.QUIET, true, enabled = !model.working) {
        Text("Back")
    }

    val conversation = model.conversation
    // With no conversation yet, the view shows a reading note while the model works and otherwise
    // a button that calls model.open(templateId); the return then stops the rest of the view.
    if (conversation == null) {
        if (model.working) {
            CapsReading("Reading it…")
        } else {
            // Keyed on templateId, so a different template gets a fresh lambda that opens it.
            val start = remember(scope, model, templateId) {
                { scope.launch { model.open(templateId) }; Unit }
            }
            ChiefButton(start, ButtonKind.SECONDARY, true) {
                Text("Begin the questions")
            }
        }
        return
    }
    // The conversation must be about the template that was opened.
    pre(conversation.templateId == templateId) {
        "the template opened"
    }

    // The title, then the opening words.
    ChiefText(conversation.title, type = ChiefType.title, color = colors.text,
        modifier = Modifier.semantics { heading() })
    // questions == 1 gives "one quick question", while 4 gives "4 quick questions".
    ChiefSays(
        "${conversation.intro} I'll ask " +
            (if (conversation.questions == 1) "one quick question"
             else "${conversation.questions} quick questions") + ", one at a time."
    )

    // Needs that are already met name the key in use; a need with more
    // than one key gets a button beside it.
    conversation.needs.filter { it.state == "ready" }.forEach { need ->
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            ChiefIconView(ChiefIcon.CHECK, colors.success, size = Tokens.Size.iconSmall)
            // Falls back to "your key" when keyWords is null; the label is lowercased, so a need
            // labelled "Calendar" reads "for calendar."
            ChiefText("Using ${need.keyWords ?: "your key"} for ${need.label.lowercase()}.",
                type = ChiefType.small, color = colors.text, modifier = Modifier.weight(1f))
            // Choose appears only when more than one key fits; it sends TemplateAct.Rechoose with
            // the need's id.
            if (need.choices > 1) {
                val choice = remember(scope, model, need) {
                    { scope.launch { model.act(TemplateAct.Rechoose(need.need)) }; Unit }
                }
                ChiefButton(choice, ButtonKind.QUIET, true,
                    enabled = !model.working) { Text("Choose") }
            }
        }
    }

    val handoff = conversation.handoff
    val waiting = conversation.waitingNeed
    // Order matters: a handoff hides any waiting need and the current question, and a waiting need
    // hides the question; only the handoff branch can show a done draft beside it.
    when {
        handoff != null -> {
            HandoffView(model, conversation)
            conversation.done?.let { DraftStep(model, conversation, it, openPage) }
        }
        // Each connect way launches signInAndOpen with the model, the way and openPage on this
        // view's scope.
        waiting != null -> NeedStep(model, waiting, { way -> scope.launch { signInAndOpen(model, way, openPage) } }, openPage)
        else -> {
            // Writer notes come first, then the earlier exchange replays as alternating Chief and
            // person bubbles.
            conversation.answer?.let { WriterNotes(it) }
            conversation.answered.forEach { line ->
                ChiefSays(line.ask)
                PersonSays(line.words)
            }
            val question = conversation.current
            val done = conversation.done
            // A current question wins over a done draft; with neither, a drafting note shows only
            // while the model works, and otherwise this step draws nothing.
            if (question != null) QuestionStep(model, conversation, question)
            else if (done != null) DraftStep(model, conversation, done, openPage)
            else if (model.working) CapsReading("Drafting it…")
        }
    }

    // Summary and the preview link follow whichever step was drawn.
    Summary(model, conversation)

    // A link to see how the result looks to others.
    conversation.previewUrl?.let { url ->
        Column(
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            horizontalAlignment = Alignment.Start
        ) {
            Eyebrow("How people will see it")
            // Remembered per url, so the same lambda is reused until the preview link changes.
            val open = remember(visit, url) { { visit(url) } }
            ChiefButton(open, ButtonKind.QUIET, true) {
                Text("Take a look")
            }
        }
    }

}
