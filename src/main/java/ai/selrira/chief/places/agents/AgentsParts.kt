/*
 * Reusable Compose pieces for the agent screens: tinted notes, collapsible sections, switch rows,
 * segmented and drop-down choices, text editors, dialogs and the agent list row. Most entries
 * first check their arguments with pre, then lay out theme tokens from Chief and Tokens.
 * AgentRowView combines AgentSquare, AgentName and StatePill. AgentSquare picks its glyph through
 * agentIcon, or draws HaloMark for assistants. AgentTextSheet places an AgentsEditor inside the
 * same dialog shell that AgentsSheet uses. The only state kept here is local remembered state,
 * such as open flags and draft text; chosen values always come from the caller and are reported
 * back through callbacks.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentKind
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.Dialog
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.Switch
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.PlaceIconView
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.HaloMark
import ai.selrira.chief.theme.ManageSectionLabel
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.TypeStyle
import ai.selrira.chief.theme.Family

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/** A tinted line with an icon, some words and, optionally, one button. */
@Composable
internal fun AgentsNote(
    tone: AgentsNoteTone,
    icon: PlaceIcon,
    text: String,
    actionTitle: String? = null,
    action: (() -> Unit)? = null,
) {
    pre(text.isNotEmpty()) { "a note says something" }
    // Title and action must both be given or both be null, so the button below appears with both
    // or not at all.
    pre((actionTitle == null) == (action == null)) { "a note's button has words and an action, or neither" }
    val chief = Chief.colors
    // The tone sets only the icon colour and the soft background; the words always use chief.text.
    // For example, WARN gives a warning-coloured icon on warningSoft.
    val (fg, bg) = when (tone) {
        AgentsNoteTone.OK -> chief.success to chief.successSoft
        AgentsNoteTone.INFO -> chief.info to chief.infoSoft
        AgentsNoteTone.WARN -> chief.warning to chief.warningSoft
        AgentsNoteTone.BAD -> chief.danger to chief.dangerSoft
        AgentsNoteTone.QUIET -> chief.textSecondary to chief.subtle
    }
    val space = Tokens.Space
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Tokens.Size.target)
            .background(bg, RoundedCornerShape(Tokens.Radius.md))
            .padding(horizontal = space.s4, vertical = space.s2),
        horizontalArrangement = Arrangement.spacedBy(space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PlaceIconView(icon, fg, 18.dp)
        // Weight 1f gives the text all leftover width, which pushes any button to the row's end.
        ChiefText(text, ChiefType.small, chief.text, Modifier.weight(1f))
        // Checking both values lets the compiler smart-cast them to non-null for the button call.
        if (actionTitle != null && action != null) {
            ChiefButton(action, ButtonKind.SECONDARY, true) { ButtonText(actionTitle) }
        }
    }
}

/** A labelled row that shows or hides its content when tapped. */
@Composable
internal fun AgentsDisclosure(
    title: String,
    defaultOpen: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    pre(title.isNotEmpty()) { "a disclosure has a label" }
    val chief = Chief.colors
    // remember has no keys, so defaultOpen is read only on first composition; changing it later
    // does not reopen or close the row.
    var open by remember { mutableStateOf(defaultOpen) }
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = Tokens.Size.target)
                .clickable(role = Role.Button) { open = !open }
                .semantics { contentDescription = title + if (open) ", open" else ", closed" },
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The chevron is turned 90 degrees while open and left unrotated while closed.
            PlaceIconView(
                PlaceIcon.of(ChiefIcon.CHEVRON),
                chief.textSecondary,
                Tokens.Size.iconSmall,
                Modifier.then(if (open) Modifier.rotate(90f) else Modifier),
            )
            ChiefText(title, ChiefType.small, chief.textSecondary, Modifier.weight(1f))
        }
        // Content is composed only while open; closing removes it from composition, so anything it
        // remembers is reset.
        if (open) content()
    }
}

/**
 * Lays children out left to right and wraps them onto new lines, with s2 gaps both across and
 * down; FlowRow needs the experimental opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AgentsFlowRow(content: @Composable () -> Unit) {
    val space = Tokens.Space
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(space.s2),
        verticalArrangement = Arrangement.spacedBy(space.s2),
    ) { content() }
}

/** A setting's title, optional detail and its switch. */
@Composable
internal fun AgentsSwitchRow(
    title: String,
    words: String?,
    on: Boolean,
    enabled: Boolean = true,
    change: (Boolean) -> Unit,
) {
    pre(title.isNotEmpty()) { "a setting says what it is" }
    val chief = Chief.colors
    val type = ChiefType
    Row(
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f keeps the switch at the row's end; the second line appears only when words is
        // non-null.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            ChiefText(title, type.ui, chief.text)
            if (words != null) ChiefText(words, type.small, chief.textSecondary)
        }
        // The row holds no state of its own: the switch shows on until the caller flips it in
        // response to change.
        Switch(
            checked = on,
            onCheckedChange = change,
            enabled = enabled,
            colors = SwitchDefaults.colors(checkedThumbColor = chief.onAccent, checkedTrackColor = chief.accent),
        )
    }
}

/** The heading above a group, with an optional count. */
@Composable
internal fun AgentsGroupLabel(title: String, count: Int? = null) {
    val space = Tokens.Space
    // Adds s5 space above and s2 below the label; a null count is passed through unchanged.
    ManageSectionLabel(title, count, Modifier.padding(top = space.s5, bottom = space.s2))
}

/**
 * Monospaced style that AgentName uses for standing agents' handles.
 */
internal val agentHandleType = TypeStyle("agentHandle", Family.MONO, 15f, 20f, 500)

/**
 * Shows the handle on one line. AgentRowView passes 16f, so standing agents get
 * agentHandleType.at(15f) and all other kinds get subheading.at(16f).
 */
@Composable
internal fun AgentName(agent: AgentSummary, weight: Float) {
    val chief = Chief.colors
    // Standing agents show their handle in the monospaced face, one point smaller.
    if (agent.agentKind == AgentKind.STANDING) {
        ChiefText(agent.handle, agentHandleType.at(weight - 1f), chief.text, maxLines = 1)
    } else {
        ChiefText(agent.handle, ChiefType.subheading.at(weight), chief.text, maxLines = 1)
    }
}

/** Picks an agent's icon from its kind and, failing that, from words in its name. */
internal fun agentIcon(kind: AgentKind?, name: String): PlaceIcon {
    // Lowercasing makes the word tests case-insensitive, e.g. "Mail Triage" matches "mail".
    val needle = name.lowercase()
    return when (kind) {
        AgentKind.ASSISTANT -> PlaceIcon.of(ChiefIcon.AGENT)
        // The tests run in order and the first match wins, so "Mail digest" gets MAIL, not MEMORY.
        // "schedul" matches schedule, scheduler and scheduling.
        AgentKind.STANDING -> when {
            "mail" in needle || "triage" in needle -> PlaceIcon.MAIL
            "digest" in needle || "brief" in needle -> PlaceIcon.of(ChiefIcon.MEMORY)
            "schedul" in needle || "calendar" in needle -> PlaceIcon.CALENDAR
            else -> PlaceIcon.of(ChiefIcon.REFRESH)
        }
        else -> when {
            // Connected clients and grant schemes get the link mark.
            "claude.ai" in needle || "chatgpt" in needle || "mcp" in needle || "oauth" in needle -> PlaceIcon.of(ChiefIcon.LINK)
            else -> PlaceIcon.TERMINAL
        }
    }
}

/** A labelled section with an optional quiet action button beside its label. */
@Composable
internal fun AgentSection(
    title: String,
    actionTitle: String? = null,
    actionIcon: PlaceIcon? = null,
    action: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    pre(title.isNotEmpty()) { "a section has a label" }
    // Title and action must both be given or both be null; the icon alone is not enough to show
    // the button.
    pre((actionTitle == null) == (action == null)) { "an action has words and a deed, or neither" }
    val space = Tokens.Space
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = space.s6),
        verticalArrangement = Arrangement.spacedBy(space.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(space.s2), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets the label take the free width, so the quiet button sits at the right.
            Eyebrow(title, modifier = Modifier.weight(1f))
            if (actionTitle != null && action != null) {
                ChiefButton(action, ButtonKind.QUIET, true) {
                    if (actionIcon != null) {
                        // The icon takes the button's current content colour, so it matches the
                        // button text.
                        PlaceIconView(actionIcon, LocalContentColor.current, Tokens.Size.iconSmall)
                    }
                    ButtonText(actionTitle)
                }
            }
        }
        content()
    }
}

/** An agent's bordered square: the halo mark for assistants, an icon for the rest. */
@Composable
internal fun AgentSquare(kind: AgentKind?, name: String, size: Dp = Tokens.Size.avatar) {
    // The requested size is checked against 22 to 64 dp by Drawing.pre, and the value that call
    // returns is used as the side.
    val side = Drawing.pre(size, 22.dp..64.dp) { "an agent's square is 22 to 64 points" }
    val chief = Chief.colors
    // The corner radius is 9/32 of the side, e.g. a 32 dp square gets 9 dp corners.
    val shape = RoundedCornerShape(side * 9 / 32)
    Box(
        modifier = Modifier
            .size(side)
            .background(chief.surface, shape)
            .border(Tokens.Border.strong, chief.lineStrong, shape),
        contentAlignment = Alignment.Center,
    ) {
        // Assistants are handled here, so agentIcon's ASSISTANT branch is never reached from this
        // function.
        if (kind == AgentKind.ASSISTANT) {
            // The mark is 20/32 of the side but never below 12 dp: 32 dp gives 20 dp, and 22 dp
            // gives 13.75 dp.
            HaloMark(maxOf(12.dp, side * 20 / 32))
        } else {
            // The icon is 17/32 of the side with the same 12 dp floor: 22 dp gives 11.69 dp,
            // raised to 12 dp.
            PlaceIconView(agentIcon(kind, name), chief.text, maxOf(12.dp, side * 17 / 32))
        }
    }
}

/**
 * One tappable list row at least 64 dp tall that calls choose. mergeDescendants makes
 * accessibility read the square, name, detail and pill as one element.
 */
@Composable
internal fun AgentRowView(row: AgentRow, choose: () -> Unit) {
    val chief = Chief.colors
    val space = Tokens.Space
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clickable(role = Role.Button, onClick = choose)
            .padding(horizontal = space.s4, vertical = space.s3)
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The handle doubles as the name that agentIcon searches for keywords.
        AgentSquare(row.agent.agentKind, row.agent.handle)
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            AgentName(row.agent, 16f)
            // Detail text is capped at two lines so that rows stay compact.
            ChiefText(row.detail, ChiefType.small, chief.textSecondary, maxLines = 2)
        }
        StatePill(row.status.words, row.status.tone)
    }
}

/** A segmented control of two to four options. */
@Composable
internal fun <T> AgentsSegmented(
    options: List<Pair<String, T>>,
    selection: T,
    enabled: Boolean = true,
    choose: (T) -> Unit,
) {
    pre(options.size in 2..4) { "a choice of two to four" }
    // The selection must equal the value of at least one option, compared with ==.
    pre(options.any { it.second == selection }) { "one option is chosen" }
    val chief = Chief.colors
    val shape = RoundedCornerShape(8.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(chief.subtle, RoundedCornerShape(Tokens.Radius.md))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        for ((label, value) in options) {
            // Every option whose value equals the selection is drawn as chosen.
            val chosen = value == selection
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = Tokens.Size.target)
                    .clickable(enabled = enabled && !chosen, role = Role.Button) { choose(value) }
                    .semantics { selected = chosen },
                contentAlignment = Alignment.Center,
            ) {
                // The outer box keeps the full touch-target height; this inner box draws the
                // smaller highlight, with a fill and a hairline border only when chosen.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = Tokens.Size.controlSmall)
                        .background(if (chosen) chief.accentSoft else Color.Transparent, shape)
                        .then(if (chosen) Modifier.border(Tokens.Border.hairline, chief.accentLine, shape) else Modifier)
                        .padding(horizontal = Tokens.Space.s2),
                    contentAlignment = Alignment.Center,
                ) {
                    ChiefText(
                        label,
                        ChiefType.compact,
                        if (chosen) chief.accentText else chief.textSecondary,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/** A bordered multi-line text field with a placeholder shown while it is empty. */
@Composable
internal fun AgentsEditor(
    text: String,
    onChange: (String) -> Unit,
    placeholder: String,
    minHeight: Dp,
    modifier: Modifier = Modifier,
) {
    val chief = Chief.colors
    val shape = RoundedCornerShape(Tokens.Radius.md)
    // Every keystroke goes to onChange; the field shows whatever text the caller passes back, so
    // the caller must store it.
    BasicTextField(
        value = text,
        onValueChange = { next ->
            // Failures the boundary knows about end the work instead of escaping.
            try {
                onChange(next)
            } catch (e: Throwable) {
                // Anything Boundary.contains rejects is rethrown unchanged; only accepted failures
                // call Boundary.workEnded.
                if (!Boundary.contains(e)) throw e
                Boundary.workEnded()
            }
        },
        modifier = modifier
            .fillMaxWidth()
            .semantics { contentDescription = placeholder },
        textStyle = ChiefType.body.text.copy(color = chief.text),
        cursorBrush = SolidColor(chief.accent),
        decorationBox = { inner ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = minHeight)
                    .background(chief.surface, shape)
                    .border(Tokens.Border.strong, chief.control, shape)
                    .padding(horizontal = Tokens.Space.s3, vertical = 10.dp),
            ) {
                // The placeholder is drawn in the same Box, beneath the editable text, and only
                // while text is empty.
                if (text.isEmpty() && placeholder.isNotEmpty()) {
                    ChiefText(placeholder, ChiefType.body, chief.textMuted)
                }
                // inner() draws the editable text and cursor; without it the field would show
                // nothing to type into.
                inner()
            }
        },
    )
}

/** A dialog asking for a piece of text of at most [limit] characters. */
@Composable
internal fun AgentTextSheet(
    title: String,
    prompt: String,
    initial: String,
    limit: Int,
    actionTitle: String,
    dismiss: () -> Unit,
    perform: (String) -> Unit,
) {
    pre(title.isNotEmpty() && prompt.isNotEmpty() && actionTitle.isNotEmpty()) { "a sheet says what it is for" }
    pre(limit > 0) { "a limit of at least one character" }
    val chief = Chief.colors
    // The draft starts from initial, which is read only on first composition, and lives only
    // inside this sheet.
    var text by remember { mutableStateOf(initial) }
    // perform receives the trimmed text, but the limit is checked on the untrimmed length. For
    // example, with limit 5, "  abc  " has 7 characters and is refused.
    val trimmed = text.trim()
    // Turning off the platform width lets the column span the screen, with s4 padding as the outer
    // margin.
    Dialog(dismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        val space = Tokens.Space
        // The order matters: the outer padding comes before the background, imePadding keeps
        // content above the keyboard, scrolling applies inside that, and the inner s6 padding
        // scrolls with the content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(space.s4)
                .background(chief.bg, RoundedCornerShape(Tokens.Radius.xl))
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(space.s6),
            verticalArrangement = Arrangement.spacedBy(space.s4),
            horizontalAlignment = Alignment.Start,
        ) {
            ChiefText(title, ChiefType.heading, chief.text)
            ChiefText(prompt, ChiefType.small, chief.textSecondary)
            AgentsEditor(text, { text = it }, "", 140.dp)
            // With limit 10 and 12 characters typed, the text reads "At most 10 characters; this
            // has 12."
            if (text.length > limit) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PlaceIconView(PlaceIcon.of(ChiefIcon.ALERT), chief.danger, Tokens.Size.iconSmall)
                    ChiefText(
                        "At most $limit characters; this has ${text.length}.",
                        ChiefType.small,
                        chief.danger,
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(space.s2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spacer(Modifier.weight(1f))
                ChiefButton(dismiss, ButtonKind.QUIET, true) { ButtonText("Cancel") }
                ChiefButton(
                    {
                        // perform runs before dismiss, so the caller gets the value while the
                        // sheet is still open.
                        perform(trimmed)
                        dismiss()
                    },
                    ButtonKind.PRIMARY,
                    true,
                    enabled = trimmed.isNotEmpty() && text.length <= limit,
                ) { ButtonText(actionTitle) }
            }
        }
    }
}

/** A full-width scrolling dialog holding [content]. */
@Composable
internal fun AgentsSheet(dismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val chief = Chief.colors
    // The same shell as AgentTextSheet, with s5 inner padding; callers provide the whole body.
    Dialog(dismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        val space = Tokens.Space
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(space.s4)
                .background(chief.bg, RoundedCornerShape(Tokens.Radius.xl))
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(space.s5),
            verticalArrangement = Arrangement.spacedBy(space.s4),
            horizontalAlignment = Alignment.Start,
        ) { content() }
    }
}

/**
 * Heading row for a sheet: the title takes the spare width and the quiet close button stays
 * top-aligned beside it.
 */
@Composable
internal fun AgentsSheetHeader(title: String, closeTitle: String = "Close", close: () -> Unit) {
    pre(title.isNotEmpty() && closeTitle.isNotEmpty()) { "a sheet has a heading and a way to close it" }
    Row(
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.Top,
    ) {
        ChiefText(title, ChiefType.heading, Chief.colors.text, Modifier.weight(1f))
        ChiefButton(close, ButtonKind.QUIET, true) { ButtonText(closeTitle) }
    }
}

/** A label with a drop-down menu of options; [disabled] options are shown but cannot be picked. */
@Composable
internal fun <T> AgentsMenuChoice(
    label: String,
    options: List<Pair<String, T>>,
    selection: T,
    enabled: Boolean = true,
    disabled: Set<T> = emptySet(),
    choose: (T) -> Unit,
) {
    pre(label.isNotEmpty() && options.isNotEmpty()) { "a choice has a label and options" }
    pre(options.any { it.second == selection }) { "one option is chosen" }
    // The current choice must not be among the disabled values.
    pre(selection !in disabled) { "the chosen option can be picked" }
    val chief = Chief.colors
    // Only whether the menu is expanded is kept here; the selection comes from the caller.
    var open by remember { mutableStateOf(false) }
    Row(
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChiefText(label, ChiefType.compact, chief.text, Modifier.weight(1f))
        Box {
            ChiefButton({ open = true }, ButtonKind.QUIET, true, enabled = enabled) {
                // first cannot fail here, because the pre check above guarantees a matching
                // option; the label of the first match is shown.
                ButtonText(options.first { it.second == selection }.first)
                PlaceIconView(
                    PlaceIcon.of(ChiefIcon.CHEVRON),
                    LocalContentColor.current,
                    14.dp,
                    Modifier.rotate(90f),
                )
            }
            // Placing the menu in the same Box anchors it to the button.
            DropdownMenu(
                expanded = open,
                onDismissRequest = { open = false },
                modifier = Modifier.background(chief.surface),
            ) {
                for ((optionLabel, value) in options) {
                    val allowed = value !in disabled
                    DropdownMenuItem(
                        text = {
                            ChiefText(
                                optionLabel,
                                ChiefType.compact,
                                if (allowed) chief.text else chief.textMuted,
                            )
                        },
                        onClick = {
                            open = false
                            if (value != selection) choose(value)
                        },
                        enabled = allowed,
                    )
                }
            }
        }
    }
}
