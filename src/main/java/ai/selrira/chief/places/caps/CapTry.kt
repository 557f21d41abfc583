/*
 * Runs one operation of a live cap the person made, with values they fill in, and shows how it
 * turned out; CapTry holds one such result. CapTrySection adds a heading and warnings, CapTryForms
 * draws one TryFormCard per form, and each card keeps its typed values and picks a control per
 * field through TryFieldControl, which uses TryChoice for yes/no and select fields. Pressing the
 * card's button launches model.tryIt with a copy of the values. The card then reads model.tried
 * and shows it only if it is for this form, version and cap. While model.acting or model.working
 * is set, the fields and the run button are disabled.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.TryOutcome
import ai.selrira.chief.contract.pre
import ai.selrira.chief.client.places.TryField
import ai.selrira.chief.client.places.TryForm
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 A try of one of a cap's operations: either its [outcome] or the [problem] that kept it from running.
 */
data class CapTry(
    val capId: String,
    val versionId: String?,
    val operation: String,
    val outcome: TryOutcome?,
    val problem: String?,
) {
    init {
        pre(capId.isNotEmpty() && operation.isNotEmpty()) {
            "a try of a cap's operation"
        }
        // Comparing the two null tests with != means exactly one must hold: an outcome with no
        // problem passes (false != true), while both null or both set fail.
        pre((outcome == null) != (problem == null)) {
            "a try came to something, or did not run"
        }
    }
}

/** One choice control: a labelled row that opens a menu of the choices. */
@Composable
fun TryChoice(
    name: String,
    value: String,
    busy: Boolean,
    choices: List<Pair<String, String>>,
    choose: (String) -> Unit,
) {
    // The check runs before anything is drawn, so a choice control is never composed with an empty
    // list.
    pre(choices.isNotEmpty()) { "a choice has values" }
    val colors = Chief.colors

    // Remembered at this call site, so the menu stays open across recompositions but starts closed
    // whenever the control is composed anew.
    var dropped by remember { mutableStateOf(false) }

    // The menu is a sibling of the row inside this Box, so it opens anchored to the row's top-left
    // corner.
    Box(contentAlignment = Alignment.TopStart) {
        // The whole row is one button and is disabled while busy, so a choice cannot change during
        // a run; its description joins name and shown value, for example "Colour: Red".
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = Tokens.Size.target)
                .clickable(enabled = !busy, role = Role.Button) { dropped = true }
                .semantics { contentDescription = "$name: $value" },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChiefText(name, ChiefType.small, colors.textSecondary, modifier = Modifier.weight(1f))
            ChiefText(value, ChiefType.uiStrong.at(14f), color = colors.text)
            ChiefIconView(ChiefIcon.CHEVRON, colors.textMuted, size = 12.dp, modifier = Modifier.padding(start = 4.dp))
        }
        // Dismissing closes the menu without calling choose, so the value stays as it was.
        DropdownMenu(expanded = dropped, onDismissRequest = { dropped = false }) {
            // Each pair is (key, words): the words are shown and the key is handed to choose, for
            // example ("yes", "Yes").
            for ((key, words) in choices) {
                DropdownMenuItem(
                    { ChiefText(words, ChiefType.ui, LocalContentColor.current) },
                    { dropped = false; choose(key) },
                )
            }
        }
    }
}

/** The try forms of a live cap the person made, one card per form. */
@Composable
fun CapTryForms(
    model: CapsModel,
    item: CapItem,
    forms: List<TryForm>,
    versionId: String? = null,
) {
    pre(item.kind == CapItem.Kind.MADE && item.state.isLive()) { "a live cap the person made is tried" }
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        // Cards follow the order of forms; an empty list draws an empty column.
        for (form in forms) TryFormCard(model, item, form, versionId)
    }
}

/** Try under a heading, for a new version. Shows nothing when there are no forms. */
@Composable
fun CapTrySection(
    model: CapsModel,
    item: CapItem,
    forms: List<TryForm>,
    versionId: String,
) {
    pre(item.kind == CapItem.Kind.MADE && item.state.isLive()) { "a live cap the person made is tried" }
    // The precondition above still runs when there are no forms; only the drawing is skipped.
    if (forms.isEmpty()) return
    val colors = Chief.colors
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        Eyebrow("Try the new version")
        ChiefText(
            "It runs for real, with your accounts, but outside the cap: it uses none of its turns, " +
                "starts from an empty memory and keeps nothing. Nobody is asked first.",
            ChiefType.small, color = colors.textSecondary,
        )
        ChiefText(
            "Trying it approves the new version; the cap keeps running its own until you use the change.",
            ChiefType.small, color = colors.textMuted,
        )
        // The new version's id is passed on, so each card matches only results for that version.
        CapTryForms(model, item, forms, versionId)
    }
}

@Composable
private fun TryFormCard(model: CapsModel, item: CapItem, form: TryForm, versionId: String?) {
    val colors = Chief.colors
    // Keyed on cap, version and operation: when any of them changes, the card starts closed with
    // no typed values, so entries never carry over from another form or version.
    var open by remember(item.id, versionId, form.operation) { mutableStateOf(false) }
    val values = remember(item.id, versionId, form.operation) { mutableStateMapOf<String, String>() }

    // Disables the fields and the run button, but not the header, which can still open and close
    // the card.
    val busy = model.acting || model.working
    // Only the result of this form, for this version of this cap, is shown here.
    val result = model.tried?.takeIf {
        it.operation == form.operation && it.versionId == versionId && it.capId == item.capId
    }

    Column(
        Modifier.fillMaxWidth().chiefCard(colors),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = Tokens.Size.target)
                .clickable(role = Role.Button) { open = !open }
                .semantics { stateDescription = if (open) "Open" else "Closed" }
                .padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s3),
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChiefIconView(ChiefIcon.PLAY, colors.textSecondary, size = Tokens.Size.iconSmall)
            ChiefText(
                form.summary, ChiefType.uiStrong.at(14.5f), colors.text, modifier = Modifier.weight(1f),
                maxLines = 3,
            )
            // A form that only reads gets an OK pill ("Only reads"); any other gets a WARN pill
            // ("Really does it").
            StatePill(CapTryWords.reach(form), tone = if (form.reads) PillTone.OK else PillTone.WARN)
            ChiefIconView(ChiefIcon.CHEVRON, colors.textMuted, size = 12.dp)
        }
        if (open) {
            Column(
                Modifier.fillMaxWidth().padding(
                    start = Tokens.Space.s4, end = Tokens.Space.s4, bottom = Tokens.Space.s4,
                ),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            ) {
                if (form.fields.isEmpty()) {
                    ChiefText("Nothing to fill in.", ChiefType.small, color = colors.textMuted)
                }
                for (field in form.fields) {
                    // A field has no entry until it is edited, so an untouched field reads as the
                    // empty string.
                    val value = values[field.name].orEmpty()
                    TryFieldControl(field, value, busy) { typed -> values[field.name] = typed }
                }
                ChiefButton(
                    {
                        // toMap copies the entries, so edits made while the try runs do not change
                        // what is sent; untouched fields are absent from the map rather than
                        // empty.
                        val words = values.toMap()
                        // The try runs in the model's scope, not the composition's.
                        model.scope.launch { model.tryIt(item, form, words, versionId) }
                    },
                    if (form.reads) ButtonKind.SECONDARY else ButtonKind.PRIMARY,
                    true,
                    enabled = !busy,
                ) {
                    // While the model works, every card without a matching result shows
                    // "Running…", not only the card that was pressed.
                    ButtonText(if (model.working && result == null) "Running…" else CapTryWords.button(form))
                }
                if (!form.reads) {
                    // Real work, said before the person runs it.
                    ChiefText(
                        "This really happens, with your accounts.",
                        ChiefType.small, color = colors.textMuted,
                    )
                }
                // A CapTry has exactly one of problem and outcome, so at most one of these two
                // blocks shows.
                result?.problem?.let { message -> CapsNote(NoteTone.DANGER, message) }
                result?.outcome?.let { outcome ->
                    if (outcome.ok) {
                        CapsNote(NoteTone.SUCCESS, CapTryWords.worked(form))
                        val lines = outcome.lines
                        if (lines.isEmpty()) ChiefText("It returned nothing.", ChiefType.small, color = colors.textMuted)
                        for (line in lines) ChiefText(line, ChiefType.small, color = colors.text)
                    } else {
                        // A failed outcome with no failure text still gets a message.
                        CapsNote(NoteTone.DANGER, outcome.failure ?: "It did not work.")
                    }
                    ChiefText(
                        "Nothing was kept, and the cap's turns are as they were.",
                        ChiefType.small, color = colors.textMuted,
                    )
                }
            }
        }
    }
}

/** One field of a form, its control picked by the field's kind, with its hint below. */
@Composable
private fun TryFieldControl(
    field: TryField,
    value: String,
    busy: Boolean,
    onValue: (String) -> Unit,
) {
    val colors = Chief.colors
    // A null maxLength means input is not cut short.
    val limit = field.maxLength?.toInt()

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        when (field.kind) {
            "multi" -> {
                ChiefText(CapTryWords.label(field), ChiefType.small, color = colors.textSecondary)
                // The chosen options are kept one per line.
                val chosen = value.lines().filter { it.isNotEmpty() }.toSet()
                for (option in field.options) {
                    val on = option in chosen
                    // Each option's click target is worked out when the row is drawn: with {a}
                    // chosen, clicking b sends "a\nb" and clicking a sends "".
                    val toggle = chosen.toMutableSet()
                    if (on) toggle -= option else toggle += option
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = Tokens.Size.target)
                            .clickable(enabled = !busy, role = Role.Checkbox) {
                                onValue(toggle.joinToString("\n"))
                            }
                            .semantics { stateDescription = if (on) "Chosen" else "Not chosen" },
                        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        val mark = if (on) ChiefIcon.CHECK else ChiefIcon.PLUS
                        ChiefIconView(mark, if (on) colors.text else colors.textMuted, size = Tokens.Size.iconSmall)
                        ChiefText(option, ChiefType.ui, color = colors.text)
                    }
                }
            }
            "yesno", "select" -> {
                // Yes/no stores "yes" or "no"; a select stores the option text itself as the key.
                val choices = if (field.kind == "yesno") {
                    listOf("yes" to "Yes", "no" to "No")
                } else {
                    field.options.map { option -> option to option }
                }
                // The shown words come from the list without "Leave it out", so a value of "" or
                // any value not in the list shows "Choose"; the extra entry is offered only for
                // optional fields and sends "".
                TryChoice(
                    CapTryWords.label(field),
                    choices.find { it.first == value }?.second ?: "Choose",
                    busy,
                    choices + if (field.required) emptyList() else listOf("" to "Leave it out"),
                    onValue,
                )
            }
            else -> {
                // Numbers get a decimal keypad and email fields an email keyboard with autocorrect
                // off; other kinds use the default.
                val keyboard = when (field.kind) {
                    "number" -> KeyboardOptions(keyboardType = KeyboardType.Decimal)
                    "email" -> KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Email)
                    else -> KeyboardOptions.Default
                }
                // Over-long input is cut to the limit: with a limit of 5, typing "abcdefg" stores
                // "abcde".
                ChiefField(
                    value = value,
                    onValueChange = { typed -> onValue(if (limit != null) typed.take(limit) else typed) },
                    placeholder = CapTryWords.placeholder(field),
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = field.kind != "long" && field.kind != "list",
                    keyboardOptions = keyboard,
                )
            }
        }
        // The hint shows under the control for every kind of field.
        field.hint?.let { hint -> ChiefText(hint, ChiefType.small, color = colors.textMuted) }
    }
}
