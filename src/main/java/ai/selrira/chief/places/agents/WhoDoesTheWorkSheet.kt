/*
 * Builds the Compose pieces of one computer's "who does the work" view from a `WorkView`.
 * `EngineOrder` lists the rows. Each row is drawn by `EngineRow` with its badge, arrows and plan
 * meter, and tapping a row opens `EngineDetail` with its model and effort menus, use switch and
 * connect action. `ApiKeyBackup` and `AutoConnect` are separate switch rows. Every change to the
 * computer's settings goes through the caller's `send`, which gets a status note and a suspend
 * block that builds an action from `api` and runs it with the device id. Which row is open,
 * whether the waiting note was dismissed and the typed cap live only in local remembered state.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.WorkView
import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefStatus
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.StatusBadge
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * "Who does the work?" for one computer: its coding tools in the order Chief
 * tries them, each moved with two plain-text arrows (↑ ↓) and opened for its
 * dials, plus the API-key backup and auto-connect switches. Every change goes
 * through `send` with the note for the status line.
 */

@Composable
public fun Meter(percent: Double) {
    val c: Palette = Chief.colors
    // The bar's width comes from the percent scaled to 0..1 within the 0f..1f range, so 45.0 fills
    // 0.45 of the track. The colour below is chosen from the unscaled percent.
    val fraction: Float = Drawing.ensures((percent / 100.0).toFloat(), 0f..1f) { "a share of the meter" }
    // How much of the plan is used: danger from 100, warning from 90.
    Box(
            modifier = Modifier.fillMaxWidth().height(4.dp).background(color = c.sunken, shape = CircleShape)
    ) {
        // The inner bar is drawn over the sunken full-width track, so the unused part of the plan
        // shows as the track colour.
        Box(
                modifier = Modifier.fillMaxWidth(fraction = fraction).height(4.dp).background(
                        color =
                                when {
                                    percent >= 100.0 -> c.danger
                                    percent >= 90.0 -> c.warning
                                    else -> c.textSecondary
                                }, shape = CircleShape
                )
        )
    }
}

@Composable
fun ArrowButton(label: String, description: String, enabled: Boolean, onClick: () -> Unit) {
    // Both the visible arrow and its spoken description must be non-empty, because the arrow glyph
    // alone tells a screen reader nothing.
    pre(label.length > 0 && description.length > 0) { "an arrow, and what it does" }
    val c = Chief.colors
    // A plain text arrow at the full touch target size.
    Box(
            modifier = Modifier
                    .size(Tokens.Size.target)
                    .padding(6.dp)
                    .border(1.dp, c.lineStrong, RoundedCornerShape(Tokens.Radius.sm))
                    .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                    .semantics { contentDescription = description },
            contentAlignment = Alignment.Center
    ) {
        // A disabled arrow is dimmed to 40% of the muted colour but keeps its border, so the
        // button keeps its size and the row does not shift when it is disabled.
        ChiefText(
                label,
                style = ChiefType.uiStrong,
                color = if (enabled) c.textSecondary else c.textMuted.copy(alpha = 0.40f)
        )
    }
}

@Composable
fun EngineRow(
    row: WorkView.Row,
    index: Int,
    count: Int,
    expanded: Boolean,
    movable: Boolean,
    onClick: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    detail: (@Composable () -> Unit),
) {
    // The index is the row's 0-based place among `count` rows. It decides which arrows are enabled
    // below.
    pre(index in 0 until count) { "a row of the list" }
    val c: Palette = Chief.colors
    // A row is dimmed to 0.55 when it is switched off or still waiting on sign-in, so it stays
    // visible but reads as inactive. For example, `on = true` with tag `SIGN_IN` still gives 0.55.
    val alpha: Float = if (row.on && row.tag != WorkView.Tag.SIGN_IN) 1f else 0.55f
    // Only a working tool gets the accent-filled rank circle.
    val working: Boolean = row.tag == WorkView.Tag.WORKING
    val s: Tokens.Space = Tokens.Space
    Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = s.s1),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
    ) {
        // Everything above the gauge is one button that opens the row's dials.
        Column(
                modifier = Modifier.fillMaxWidth().clickable(role = Role.Button,
                        onClick = onClick).semantics(mergeDescendants = true) {
                    // Merging descendants and setting one description makes the header read as a
                    // single button, e.g. "Place 1. Name. plan line. tag words. open". A null rank
                    // and a closed row leave their parts out instead of leaving empty pieces.
                    contentDescription =
                            listOfNotNull(
                                            row.rank?.let { "Place $it" },
                                            row.name,
                                            WhoDoesTheWorkWords.planLine(row),
                                            row.tag.words,
                                            if (expanded) "open" else null
                                    )
                                    .joinToString(". ")
                },
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
        ) {
            Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(s.s2),
                    verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                        modifier = Modifier
                                .size(24.dp)
                                .background(color = if (working) c.accent else c.sunken, shape = CircleShape),
                        contentAlignment = Alignment.Center
                ) {
                    // A tool with no rank shows a dash in the circle, and the spoken description
                    // leaves out the "Place" part.
                    ChiefText(
                            row.rank?.toString() ?: "\u2013",
                            style = ChiefType.small,
                            color = if (working) c.onAccent else c.textSecondary
                    )
                }
                // The name takes the remaining width and stays on one line so the badge is never
                // pushed off the row.
                ChiefText(
                        row.name,
                        style = ChiefType.uiStrong,
                        color = c.text.copy(alpha = alpha),
                        modifier = Modifier.weight(1f),
                        maxLines = 1
                )
                // The badge's wording and tone depend only on the tag; see `EngineBadge`.
                EngineBadge(row.tag)
            }
            Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(s.s2),
                    verticalAlignment = Alignment.CenterVertically
            ) {
                // The plan line has its own click that calls the same `onClick` as the header.
                ChiefText(
                        WhoDoesTheWorkWords.planLine(row),
                        style = ChiefType.small,
                        color = c.textSecondary.copy(alpha = alpha),
                        modifier = Modifier.weight(1f).clickable(onClick = onClick),
                        maxLines = 2
                )
                // The up arrow is disabled on the first row and whenever the order is not movable,
                // meaning `send` is busy.
                ArrowButton(
                        "\u2191",
                        "Move ${row.name} up",
                        movable && index > 0,
                        onMoveUp
                )
                // The down arrow is disabled on the last row (`index == count - 1`) and whenever
                // the order is not movable.
                ArrowButton(
                        "\u2193",
                        "Move ${row.name} down",
                        movable && index < count - 1,
                        onMoveDown
                )
            }
        }
        // The meter appears only when the row reports a percent.
        row.percent?.let { Meter(percent = it) }
        // The dials are composed only while the row is open, so closing it drops the detail's UI.
        if (expanded) detail()
    }
}

@Composable
fun ApiKeyBackup(v: WorkView, busy: Boolean, api: AgentsPlaceApi, send: (String, suspend () -> Unit) -> Unit) {
    val c: Palette = Chief.colors
    Column(
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            horizontalAlignment = Alignment.Start
    ) {
        val words = WhoDoesTheWorkWords
        // The value line under the switch is worded from both the switch state and the current
        // cap.
        val s: String = words.apiKey(v.apiKeyAllowed, v.capUsd)
        AgentsSwitchRow(
                title = "API key backup",
                words = s,
                on = v.apiKeyAllowed,
                enabled = !busy,
                change = { newValue ->
                    send(
                            if (newValue) "Your API key pays when every plan is used up."
                            else "Work pauses when every plan is used up."
                    ) { ApiKeyBackupToggle(api, newValue)(v.deviceId) }
                }
        )
        // The cap editor is shown only while the API key is allowed to pay.
        if (v.apiKeyAllowed) {
            val cap: Int? = v.capUsd
            // Typing edits local state; the cap is read from it for the button.
            val draft = remember(cap) { mutableStateOf(cap?.toString() ?: "") }
            // `words.cap` turns the draft into whole dollars, or null when the text is not
            // accepted. Both the error line and the Save button depend on that null.
            val usd: Int? = words.cap(draft.value)
            ChiefText("Up to $ a month", style = ChiefType.small, color = c.textSecondary)
            // Input is filtered to digits and dots and cut to 8 characters, so pasted letters
            // vanish instead of showing an error.
            ChiefField(
                    value = draft.value,
                    onValueChange = { newText ->
                        draft.value = newText.filter { char ->
                            char.isDigit() || char == '.'
                        }.take(8)
                    },
                    placeholder = "50",
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
            )
            // An empty field shows no error, only a disabled Save. Text that `words.cap` rejects
            // shows the error.
            if (draft.value.isNotBlank() && usd == null) {
                ChiefText("Whole dollars, from 1 to 10000.", style = ChiefType.small, color = c.danger)
            }
            // The cap is sent only from the button, never while typing.
            ChiefButton(
                    onClick = {
                        usd?.let { value ->
                            send("Up to ${'$'}$value a month.") { ApiKeyBackupCount(api, value)(v.deviceId) }
                        }
                    },
                    kind = ButtonKind.SECONDARY,
                    compact = true,
                    enabled = !busy && usd != null && usd != v.capUsd
            ) { ButtonText("Save") }
        }
    }
}

@Composable
fun EngineDetail(api: AgentsPlaceApi, deviceId: String, row: WorkView.Row, enabled: Boolean, send: (String, suspend () -> Unit) -> Unit) {
    val c: Palette = Chief.colors
    val s: Tokens.Space = Tokens.Space
    Column(
            modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 0.dp, top = s.s1, end = 0.dp, bottom = s.s2),
            verticalArrangement = Arrangement.spacedBy(s.s2),
            horizontalAlignment = Alignment.Start
    ) {
        // The detail text, when present, heads the open row above every control.
        row.detail?.let { text -> ChiefText(text, style = ChiefType.small, color = c.text) }
        // A tool whose tag is `NEEDS_YOU` gets a choice between replacing and keeping the user's
        // edit. Each button sends its own action for this row.
        if (row.tag == WorkView.Tag.NEEDS_YOU) {
            Row(horizontalArrangement = Arrangement.spacedBy(s.s2), verticalAlignment = Alignment.Top) {
                ChiefButton(
                        onClick = {
                                send("Chief replaces your edit in ${row.name} within a minute.") {
                                    // Each action is built from `api` and the row, and the
                                    // resulting function is called with the device id inside the
                                    // suspend block that `send` runs.
                                    EngineDetailReplaceEdit(api, row)(deviceId)
                                }
                        },
                        kind = ButtonKind.SECONDARY,
                        compact = true,
                        enabled = enabled
                ) { ButtonText("Replace my edit") }
                ChiefButton(
                        onClick = {
                                send("Chief keeps your edit in ${row.name}.") { EngineDetailKeepEdit(api, row)(deviceId) }
                        },
                        kind = ButtonKind.QUIET,
                        compact = true,
                        enabled = enabled
                ) { ButtonText("Keep my edit") }
            }
        }
        // A tool still waiting on sign-in has no model or effort dials.
        if (row.tag != WorkView.Tag.SIGN_IN) {
            // The current value stays selectable even once the live catalogue has
            // moved on, so the menu never looks broken off what it remembered.
            val modelOptions: List<Pair<String, String?>> =
                    listOf((row.ownModel?.let { model -> "Its own setting ($model)" }
                                    ?: "Its own setting") to null) +
                            row.models.map { entry -> entry.second to entry.first } +
                            listOfNotNull(row.model?.takeIf { model ->
                                row.models.none { entry -> entry.first == model }
                            }?.let { model -> model to model })
            // Options are label-to-value pairs. The first one carries a null value for the tool's
            // own setting. `row.models` pairs are flipped so their second part becomes the label.
            // For example, models [("a","A")] with current model "b" give [own setting, "A"→"a",
            // "b"→"b"].
            AgentsMenuChoice(
                    label = "Model",
                    options = modelOptions,
                    selection = row.model,
                    enabled = enabled,
                    choose = { choice ->
                                send("${row.name} uses ${choice ?: "its own model"} here.") {
                                                // A null choice stands for the tool's own setting,
                                                // and the status note words it as "its own model".
                                                EngineDetailThinkingModel(api, row, choice)(deviceId)
                                        }
                            }
            )
            // The current effort is added when the live list no longer has it. With efforts [] and
            // effort null the list is empty, and the menu below is skipped.
            val effortOptions: List<String> =
                    row.efforts + listOfNotNull(
                            row.effort?.takeIf { effort -> effort !in row.efforts }
                    )
            if (effortOptions.isNotEmpty()) {
                // The effort menu also starts with a null-valued "Its own setting" entry,
                // mirroring the model menu.
                AgentsMenuChoice(
                        label = "Reasoning effort",
                        options = listOf("Its own setting" to null) +
                                effortOptions.map { effort -> effort to effort },
                        selection = row.effort,
                        enabled = enabled,
                        choose = { choice ->
                                    send("${row.name} thinks at ${choice ?: "its own effort"} here.") {
                                                    // As with the model, a null effort is sent as the
                                                    // tool's own setting.
                                                    EngineDetailThinkingPicked(api, row, choice)(deviceId)
                                            }
                                }
                )
            }
        }
        // Turning a tool off leaves it in the list, and the note says whether it is back in the
        // order.
        AgentsSwitchRow(
                title = "Use here",
                words = null,
                on = row.on,
                enabled = enabled,
                change = { newValue ->
                    send(
                            if (newValue) "${row.name} is back in the order here."
                            else "${row.name} is off here."
                    ) { EngineDetailUse(api, row, newValue)(deviceId) }
                }
        )
        // Connector comes out / connect — the verb follows how it connected.
        WhoDoesTheWorkWords.action(row)?.let { words ->
            val verb =
                    if (row.chiefIn == "out" && row.tag != WorkView.Tag.NEW && !row.byChief) "connect"
                    else "take_out"
            // The button appears only when `WhoDoesTheWorkWords.action` gives words for the row.
            // The verb is "connect" only when `chiefIn` is "out", the tool is not `NEW` and Chief
            // did not connect it itself. Every other case sends "take_out".
            ChiefButton(
                    onClick = {
                            send(
                                    if (verb == "connect")
                                            "Chief connects ${row.name} within a minute."
                                    else "Chief comes out of ${row.name} within a minute; it stays in the order."
                            ) { EngineDetailAct(api, row, verb)(deviceId) }
                    },
                    kind = ButtonKind.QUIET,
                    compact = true,
                    enabled = enabled
            ) { ButtonText(words) }
        }
    }
}

/**
 * The engine order itself: a waiting note when there is one, then each tool
 * with its two order arrows and, once opened, its dials. Every move and toggle
 * goes through [send].
 */
@Composable
fun EngineOrder(
        v: WorkView?,
        loading: Boolean,
        busy: Boolean,
        api: AgentsPlaceApi,
        send: (String, suspend () -> Unit) -> Unit
) {
    // `send`, `busy` and the view come from the caller. This function holds only the open row and
    // the note-dismissal state.
    val c: Palette = Chief.colors
    // One row open at a time; switching to another computer closes it.
    val deviceId: String? = v?.deviceId
    // The open row is remembered by its harness id, not by index, so it stays open when the order
    // changes.
    val openHarness = remember(deviceId) { mutableStateOf<String?>(null) }
    // Dismissing the waiting note lasts until the note's text changes.
    val waiting: String? = v?.waiting
    // Keying on the waiting text brings the note back whenever the text changes, including from
    // null to a message.
    val waitedDismissed = remember(waiting) { mutableStateOf(false) }
    Column(
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            horizontalAlignment = Alignment.Start
    ) {
        AgentsGroupLabel("1 · AI engine order (tap ↑ ↓)")
        // No view and an empty row list are handled the same way. `loading` only chooses between
        // the reading line and the "hasn't said yet" card.
        if (v == null || v.rows.isEmpty()) {
            if (loading) AgentsReading("Reading AI engine order…") else {
                AgentsCard { ChiefText("This computer hasn't said which coding tools it has yet. It does within a minute of Chief running there.", style = ChiefType.small, color = c.textSecondary) }
            }
        } else {
            // The note shows only when there is a waiting message that has not been dismissed.
            waiting?.takeIf { !waitedDismissed.value }?.let { message ->
                AgentsCard {
                    ChiefText(message, style = ChiefType.small, color = c.warning)
                    Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.Top) {
                        // When no cap is saved, the offer and the action both use 50 dollars.
                        val cap = v.capUsd ?: 50
                        // This button sets the cap through `SetComputerCap`, and the note says the
                        // API key pays until a plan is back.
                        ChiefButton(
                                onClick = {
                                    send("Your API key pays until a plan is back, up to ${'$'}$cap a month.") {
                                        SetComputerCap(api, cap)(v.deviceId)
                                    }
                                },
                                kind = ButtonKind.SECONDARY,
                                compact = true,
                                enabled = !busy
                        ) { ButtonText("Use the API key (up to ${'$'}$cap)") }
                        // Hides this note until the waiting text changes.
                        ChiefButton(
                                onClick = { waitedDismissed.value = true },
                                kind = ButtonKind.QUIET,
                                compact = true
                        ) { ButtonText("OK") }
                    }
                }
            }
            // All rows share one card, and each row gets its index and the total count for its
            // arrows.
            AgentsCard {
                // Tapping the open row closes it and tapping another row opens that one, so at
                // most one row's dials show at a time.
                v.rows.forEachIndexed { index, row ->
                    EngineRow(
                            row = row,
                            index = index,
                            count = v.rows.size,
                            expanded = openHarness.value == row.harness,
                            movable = !busy,
                            onClick = {
                                        openHarness.value =
                                                if (openHarness.value == row.harness) null
                                                else row.harness
                                    },
                            onMoveUp = {
                                        send("${row.name} moved to #$index.") {
                                            // The note uses the 0-based index as the new 1-based
                                            // place. A tool at index 2 (third) moving up becomes
                                            // #2.
                                            StepEngineForward(api, row)(v.deviceId)
                                        }
                                    },
                            onMoveDown = {
                                        send("${row.name} moved to #${index + 2}.") {
                                            // Moving down from 0-based index i lands at index i +
                                            // 1, which is place i + 2. Index 0 becomes #2.
                                            StepEngineBack(api, row)(v.deviceId)
                                        }
                                    },
                            detail = { EngineDetail(api = api, deviceId = v.deviceId, row = row, enabled = !busy, send = send) }
                    )
                }
            }
        }
    }
}

/** A tool's state word. */
@Composable
fun EngineBadge(tag: WorkView.Tag) {
    // `WORKING` uses the shared working badge, `USED_UP` a bad pill and `NEEDS_YOU` a warning
    // pill. Every other tag is plain muted text of its words.
    when (tag) {
        WorkView.Tag.WORKING -> StatusBadge(ChiefStatus.WORKING)
        WorkView.Tag.USED_UP -> StatePill(tag.words, PillTone.BAD)
        WorkView.Tag.NEEDS_YOU -> StatePill(tag.words, PillTone.WARN)
        else ->
                ChiefText(
                        tag.words,
                        style = ChiefType.small,
                        color = Chief.colors.textMuted,
                        maxLines = 1
                )
    }
}

/**
 * Whether Chief connects every coding tool it finds on the named computer or
 * only the ones you connect: a value line and a switch, saved at once through
 * [send]. While busy the switch is disabled.
 */
@Composable
fun AutoConnect(v: WorkView, name: String, busy: Boolean, api: AgentsPlaceApi, send: (String, suspend () -> Unit) -> Unit) {
    // The name is shown in both status notes, so it must not be empty.
    pre(name.isNotEmpty()) { "a computer, by name" }
    // The value line is worded from the whole view, not just the switch state.
    val s: String = WhoDoesTheWorkWords.connected(v)
    // The switch sends as soon as it is flipped. Its note names the computer and says which way it
    // was set.
    AgentsSwitchRow(
            title = "Auto-connect coding tools",
            words = s,
            on = v.autoConnect,
            enabled = !busy,
            change = { newValue ->
                val note =
                        if (newValue)
                                "Chief connects every coding tool it finds on ${name}."
                        else "Chief connects only the tools you connect on $name."
                send(note) { AutoConnectToggle(api, newValue)(v.deviceId) }
            }
    )
}
