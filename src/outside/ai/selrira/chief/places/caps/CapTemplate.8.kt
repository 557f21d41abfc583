/*
 * Renders a conversation that fills in a template, driven entirely by the state held in
 * CapGalleryModel. TemplateConversationView draws the answered summary, then picks one step in
 * priority order: need, question, draft, and finally the handoff. Every button and field launches
 * a suspend call on the model in a scope tied to the composition. Every control is disabled while
 * model.working is true. Locally remembered state holds only typed text and picks that have not
 * been sent yet.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapLifetime
import ai.selrira.chief.client.places.NeedState
import ai.selrira.chief.client.places.TemplateConversation
import ai.selrira.chief.client.places.TemplateDraft
import ai.selrira.chief.client.places.TemplateQuestion
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefSpace
import ai.selrira.chief.theme.ChiefTheme
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Chrome
import ai.selrira.chief.theme.Field
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import java.util.TimeZone
import kotlinx.coroutines.launch

/**
 * Draws nothing unless the model's conversation exists and belongs to templateId. The `when` order
 * means a pending need hides any question or draft. For example, with need null, question null and
 * draft set, DraftStep is shown.
 */
@Composable
fun TemplateConversationView(
    model: CapGalleryModel,
    templateId: String,
    openPage: (String) -> Unit,
    openLink: (String) -> Unit,
    onKept: (String) -> Unit,
) {
    val conversation = model.conversation
    if (conversation == null || conversation.templateId != templateId) return
    Column(verticalArrangement = Arrangement.spacedBy(ChiefSpace.sm)) {
        Summary(model, conversation)
        // Copied into locals so that the null checks in the `when` smart-cast to non-null values
        // in each branch.
        val need = conversation.need
        val question = conversation.question
        val draft = conversation.draft
        when {
            need != null -> NeedStep(model, need, openPage, openLink)
            question != null -> QuestionStep(model, conversation, question)
            draft != null -> DraftStep(model, conversation, draft, onKept)
            else -> HandoffView(model, conversation)
        }
    }
}

@Composable
fun PersonSays(text: String) {
    Chrome {
        Text(text, style = ChiefType.Body, color = ChiefTheme.colors.ink)
    }
}

/**
 * Empty text draws nothing, not even the label. Whitespace-only text is still drawn.
 */
@Composable
fun ChiefSays(text: String) {
    if (text.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(ChiefSpace.xs)) {
        Text("CHIEF", style = ChiefType.Label, color = ChiefTheme.colors.inkFaint)
        Text(text, style = ChiefType.Machine, color = ChiefTheme.colors.inkQuiet)
    }
}

/**
 * Offers three kinds of resolution for a need: preset options, ways to obtain access, and
 * skipping. It also offers a free-text reply. The typed text is remembered without a key, so it
 * survives recomposition even when a new NeedState arrives at the same place.
 */
@Composable
fun NeedStep(
    model: CapGalleryModel,
    state: NeedState,
    openPage: (String) -> Unit,
    openLink: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    ChiefSays(state.said)
    for (option in state.options) {
        ChiefButton(
            onClick = { scope.launch { model.choose(state, option) } },
            kind = ButtonKind.QUIET,
            enabled = !model.working,
        ) {
            Text(option.label)
        }
    }
    for (way in state.ways) {
        // Dispatches on way.kind. "use" with a null keyId does nothing. Any kind other than "use"
        // or "page" goes through model.connect, which receives openLink.
        ChiefButton(
            onClick = {
                // "use" picks a stored key, "page" opens the service's page, anything else connects.
                when (way.kind) {
                    "use" -> {
                        val keyId = way.keyId
                        if (keyId != null) {
                            scope.launch { model.useKey(state, keyId) }
                        }
                    }
                    "page" -> openPage(way.serviceId)
                    else -> scope.launch { model.connect(way, openLink) }
                }
            },
            kind = ButtonKind.QUIET,
            enabled = !model.working,
        ) {
            Text(way.label)
        }
    }
    ChiefButton(
        onClick = { scope.launch { model.skipNeed() } },
        kind = ButtonKind.QUIET,
        enabled = !model.working,
    ) {
        Text("skip")
    }
    // Trims before checking, so "  hi " sends "hi" and blank input is ignored. The field is
    // cleared before the call is launched, so the text is gone even while the model works.
    val send: () -> Unit = {
        val typed = text.trim()
        if (typed.isNotEmpty()) {
            text = ""
            scope.launch { model.tellNeed(state, typed) }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(ChiefSpace.xs)) {
        // Input is capped at 500 characters. A 600-character paste keeps only the first 500.
        Field(
            value = text,
            onValueChange = { text = it.take(500) },
            enabled = !model.working,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Sentences,
                imeAction = ImeAction.Send,
            ),
            keyboardActions = KeyboardActions(onSend = { send() }),
        )
        ChiefButton(
            onClick = { send() },
            kind = ButtonKind.QUIET,
            enabled = !model.working,
        ) {
            Text("send")
        }
    }
}

/**
 * Lists the question's own answered lines, each of which can be reopened. It then shows the prompt
 * and either the days/hours pickers or a free-text field. Suggestions are always shown below,
 * whichever input is used.
 */
@Composable
fun QuestionStep(
    model: CapGalleryModel,
    conversation: TemplateConversation,
    question: TemplateQuestion,
) {
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(ChiefSpace.xs)) {
        for (line in question.answered) {
            SummaryRow(line.prompt, line.answer) { scope.launch { model.reopen(line) } }
        }
    }
    ChiefSays(question.ask)
    Column(verticalArrangement = Arrangement.spacedBy(ChiefSpace.xs)) {
        val send: () -> Unit = {
            val typed = text.trim()
            if (typed.isNotEmpty()) {
                text = ""
                scope.launch { model.answer(question, typed) }
            }
        }
        val hours = question.hours
        // When hours is set, the free-text field and its send button are not drawn. The answer
        // then comes only from DaysHoursControls or a suggestion.
        if (hours != null) {
            DaysHoursControls(model, question, hours)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(ChiefSpace.xs)) {
                Field(
                    value = text,
                    onValueChange = { text = it.take(500) },
                    enabled = !model.working,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        imeAction = ImeAction.Send,
                    ),
                    keyboardActions = KeyboardActions(onSend = { send() }),
                )
                ChiefButton(
                    onClick = { send() },
                    kind = ButtonKind.QUIET,
                    enabled = !model.working,
                ) {
                    Text("send")
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(ChiefSpace.xs)) {
            // A suggestion goes to model.pick, not model.answer, and the typed text is left
            // untouched.
            for (suggestion in question.suggestions) {
                ChiefButton(
                    onClick = { scope.launch { model.pick(suggestion) } },
                    kind = ButtonKind.QUIET,
                    enabled = !model.working,
                ) {
                    Text(suggestion)
                }
            }
        }
    }
}

/**
 * Builds an hours answer from three dropdowns and submits it together with the device's default
 * time-zone id. Any message that answerHours returns is shown above the button.
 */
@Composable
fun DaysHoursControls(
    model: CapGalleryModel,
    question: TemplateQuestion,
    hours: TemplateQuestion.DaysHours,
) {
    val scope = rememberCoroutineScope()
    // The defaults are the first day option, and the first and last time options. For example,
    // times ["08:00","12:00","18:00"] start as from 08:00 until 18:00. An empty list gives "".
    var days by remember { mutableStateOf(hours.days.firstOrNull().orEmpty()) }
    var from by remember { mutableStateOf(hours.times.firstOrNull().orEmpty()) }
    var until by remember { mutableStateOf(hours.times.lastOrNull().orEmpty()) }
    var problem by remember { mutableStateOf<String?>(null) }
    // Read on each recomposition, so a change to the device zone is picked up the next time this
    // composes.
    val zone = TimeZone.getDefault().id
    Row(horizontalArrangement = Arrangement.spacedBy(ChiefSpace.xs)) {
        Choice(days, hours.days, "Days") { days = it }
        Choice(from, hours.times, "From") { from = it }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(ChiefSpace.xs)) {
        Choice(until, hours.times, "To") { until = it }
    }
    problem?.let { Text(it, style = ChiefType.Label, color = ChiefTheme.colors.inkQuiet) }
    ChiefButton(
        onClick = {
            scope.launch { problem = model.answerHours(question, zone, days, from, until) }
        },
        kind = ButtonKind.PRIMARY,
        enabled = !model.working,
    ) {
        Text("set hours")
    }
}

/**
 * A labelled dropdown that keeps no selected value of its own. The caller must store the value
 * passed to choose and pass it back as value, or the display will not change. The accessibility
 * description joins label and value, for example "From: 08:00".
 */
@Composable
fun Choice(
    value: String,
    options: List<String>,
    label: String,
    choose: (String) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Box {
        Row(
            modifier = Modifier
                .clickable { open = true }
                .semantics { contentDescription = "$label: $value" },
            horizontalArrangement = Arrangement.spacedBy(ChiefSpace.xs),
        ) {
            Text("$label:", style = ChiefType.Label, color = ChiefTheme.colors.inkFaint)
            Text("$value  change", style = ChiefType.Label, color = ChiefTheme.colors.action)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            for (option in options) {
                DropdownMenuItem(
                    text = { Text(option, style = ChiefType.Body, color = ChiefTheme.colors.ink) },
                    onClick = {
                        open = false
                        choose(option)
                    },
                )
            }
        }
    }
}

/**
 * Shows the draft's explanation, an optional allow grant, a lifetime selector, keep, and a
 * free-text revision box. Keep sends the locally selected lifetime, not the draft's own value.
 */
@Composable
fun DraftStep(
    model: CapGalleryModel,
    conversation: TemplateConversation,
    draft: TemplateDraft,
    onKept: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Starts at draft.lifetime but is remembered without a key. A later draft with a different
    // lifetime does not reset the user's pick while this step stays composed.
    var lifetime by remember { mutableStateOf(draft.lifetime) }
    var text by remember { mutableStateOf("") }
    ChiefSays(draft.said)
    val allow = draft.allow
    if (allow != null) {
        Text(allow.grant, style = ChiefType.Body, color = ChiefTheme.colors.ink)
        ChiefButton(
            onClick = { scope.launch { model.allow(allow, onKept) } },
            kind = ButtonKind.PRIMARY,
            enabled = !model.working,
        ) {
            Text("allow")
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(ChiefSpace.xs)) {
        // One clickable label is drawn for each CapLifetime entry, in lowercase. The current pick
        // gets the action color and selected semantics.
        for (option in CapLifetime.entries) {
            Text(
                option.name.lowercase(),
                modifier = Modifier
                    .clickable { lifetime = option }
                    .semantics { selected = lifetime == option },
                style = ChiefType.Label,
                color = if (lifetime == option) ChiefTheme.colors.action else ChiefTheme.colors.inkQuiet,
            )
        }
    }
    ChiefButton(
        onClick = { scope.launch { model.keep(draft, lifetime) } },
        kind = ButtonKind.PRIMARY,
        enabled = !model.working,
    ) {
        Text("keep")
    }
    val send: () -> Unit = {
        val typed = text.trim()
        if (typed.isNotEmpty()) {
            text = ""
            scope.launch { model.revise(typed) }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(ChiefSpace.xs)) {
        Field(
            value = text,
            onValueChange = { text = it.take(2000) },
            enabled = !model.working,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Sentences,
                imeAction = ImeAction.Send,
            ),
            keyboardActions = KeyboardActions(onSend = { send() }),
        )
        ChiefButton(
            onClick = { send() },
            kind = ButtonKind.QUIET,
            enabled = !model.working,
        ) {
            Text("send")
        }
    }
}

/**
 * Returns before creating a scope when nothing has been answered. Each row reopens its line
 * through model.reopen.
 */
@Composable
fun Summary(model: CapGalleryModel, conversation: TemplateConversation) {
    if (conversation.answered.isEmpty()) return
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(ChiefSpace.xs)) {
        for (line in conversation.answered) {
            SummaryRow(line.prompt, line.answer) { scope.launch { model.reopen(line) } }
        }
    }
}

/**
 * The whole prompt/answer row is one click target, described to accessibility services as "Change:
 * " followed by the prompt.
 */
@Composable
fun SummaryRow(prompt: String, answer: String, change: () -> Unit) {
    Column {
        Row(
            modifier = Modifier
                .clickable(onClick = change)
                .semantics { contentDescription = "Change: $prompt" },
            horizontalArrangement = Arrangement.spacedBy(ChiefSpace.sm),
        ) {
            Text(prompt, style = ChiefType.Label, color = ChiefTheme.colors.inkFaint)
            Text(answer, style = ChiefType.Label, color = ChiefTheme.colors.inkQuiet)
        }
    }
}
