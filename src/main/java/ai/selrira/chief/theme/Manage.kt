/*
 * Reusable Compose pieces for the manage pages: a width-capped column, labelled sections, card
 * lists of rows, filter chips, a value dropdown, a More menu, a switch, a link, and empty-state
 * lines and panels. Colours come from Chief.colors and spacing and sizes from Tokens, and most
 * composables open with pre checks on their text and counts. The two menus each keep their open
 * flag in remembered state, set true by their trigger and false on dismiss or item click.
 * ManageRow uses a SubcomposeLayout that measures an off-screen probe to decide where its trailing
 * slot goes. WaysToStart nests ManageSection, ManageList and ManageRow.
 */
package ai.selrira.chief.theme

import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.Canvas
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.SubcomposeLayout
import ai.selrira.chief.guard.Switch
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.combinedClickable
import ai.selrira.chief.guard.semantics

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// The manage editor's list surfaces.
public val ManageListWidth: Dp = 960.dp

/** The column a manage page is laid out in: as wide as the list surfaces, its parts spaced apart. */
@Composable
fun ManageColumn(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // widthIn comes before fillMaxWidth, so the column fills its parent only up to
    // ManageListWidth. A 1200dp parent gives a 960dp column, and a 400dp parent gives a 400dp one.
    Column(
        modifier.widthIn(max = ManageListWidth).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s6),
        content = content,
    )
}

/// The leading inset of a nested row.
public val RowIndent: Dp = 52.dp

/// The internal horizontal padding of a list row.
public val RowSide: Dp = 14.dp

/// A dropdown that picks one value out of labelled options; entries in `disabled` are shown but not choosable.
@Composable
public fun <T> ManageSelect(
    options: List<Pair<String, T>>,
    selection: T,
    described: String,
    enabled: Boolean = true,
    disabled: Set<T> = emptySet<T>(),
    choose: (T) -> Unit,
) {
    // The selection must equal the value of some option, because the label lookup below uses
    // first, which has nothing to return otherwise.
    `pre`(options.any { it.second == selection }) { "manageSelect <selection> must be one of the offered <choices>." }
    `pre`(described.isNotEmpty()) { "manageSelect <described> must be non-empty." }
    val colors = Chief.colors
    val shape = RoundedCornerShape(8.dp)
    // Remembered across recompositions, so the menu stays open while the caller redraws. It starts
    // closed.
    val expanded = remember { mutableStateOf(false) }
    // With duplicate values, the label of the earliest matching option is shown.
    val selectedLabel = options.first { it.second == selection }.first
    Box(contentAlignment = Alignment.TopStart) {
        // The trigger is announced as a dropdown list, with the selected label as its state.
        Box(
            contentAlignment = Alignment.CenterStart,
            modifier = Modifier
                .heightIn(min = Tokens.Size.target)
                .clickable(enabled = enabled, role = Role.DropdownList) { expanded.value = true }
                .semantics {
                    contentDescription = described
                    stateDescription = selectedLabel
                },
        ) {
            // The outer box supplies the touch height of Tokens.Size.target, while this row is the
            // drawn field, only 36dp tall at minimum.
            Row(
                modifier = Modifier
                    .heightIn(min = 36.dp)
                    .background(colors.surface, shape)
                    .border(Tokens.Border.hairline, colors.control, shape)
                    .padding(start = Tokens.Space.s3, end = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight with fill = false lets a long label shrink and cut to one line so the
                // chevron always keeps its room.
                ChiefText(
                    text = selectedLabel,
                    type = ChiefType.ui.at(14f),
                    color = if (enabled) colors.text else colors.textMuted,
                    modifier = Modifier.weight(1f, fill = false),
                    maxLines = 1,
                )
                ChiefIconView(
                    icon = ChiefIcon.CHEVRON,
                    tint = colors.textSecondary,
                    size = 14.dp,
                    modifier = Modifier.rotate(90f),
                )
            }
        }
        // The menu reads the same expanded state that the trigger sets, and dismissing it only
        // clears that state without calling choose.
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
            modifier = Modifier.background(colors.surface),
        ) {
            // Entries follow the order of options, and each one's value is compared with selection
            // to mark it as selected in semantics and colour.
            for ((label, value) in options) {
                // A value can be in disabled and also be the current selection. It then shows
                // muted and cannot be picked again, but it is still marked as selected.
                val unavailable = value in disabled
                // Clicking closes the menu before choose runs, so a caller that recomposes in
                // choose already sees the menu shut.
                DropdownMenuItem(
                    text = {
                        val enabledColor = if (value == selection) colors.text else colors.textSecondary
                        ChiefText(
                            text = label,
                            type = ChiefType.ui.at(13.5f),
                            color = if (unavailable) colors.textMuted else enabledColor,
                            maxLines = 1,
                        )
                    },
                    onClick = {
                        expanded.value = false
                        choose(value)
                    },
                    modifier = Modifier.semantics { selected = value == selection },
                    enabled = !unavailable,
                )
            }
        }
    }
}

// Lays out the row of manage chips, each a tappable box with an optional icon,
// a title with its count, and an optional pill. At most one chip may be on.
@Composable fun ManageChips(chips: List<ManageChip>, modifier: Modifier = Modifier) {
  // At most one chip may be selected. Zero selected chips passes.
  pre(chips.count { it.selected } <= 1, ::chipLimitMessage)
  val colors = Chief.colors; val shape = RoundedCornerShape(Tokens.Radius.pill)
  // horizontalScroll keeps all chips on one line and lets them scroll when they are wider than the
  // row, rather than wrapping.
  Row(modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
      horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
      verticalAlignment = Alignment.Top) {
    for (chip in chips) {
      // The outer box gives each chip a full target height and the Tab role, while the drawn pill
      // inside is only 30dp tall at minimum.
      Box(Modifier.heightIn(min = Tokens.Size.target).clickable(role = Role.Tab, onClick = chip.onClick)
          .semantics { chipSemantics(chip, this) }, contentAlignment = Alignment.Center) {
        Row(Modifier.heightIn(min = 30.dp).background(if (chip.selected) colors.accentSoft else colors.bg, shape)
            .border(Tokens.Border.hairline, if (chip.selected) colors.accentLine else colors.lineStrong, shape)
            .padding(horizontal = Tokens.Space.s3, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
          // One colour, accent text when selected and secondary otherwise, is shared by the icon
          // and the title.
          val l = if (chip.selected) colors.accentText else colors.textSecondary
          chip.icon?.let { ChiefIconView(it, l, 12.dp) }
          // A count is appended after a middle dot, so title All with count 12 reads "All · 12". A
          // count of 0 still shows, unlike in ManageSectionLabel, and a null count shows the title
          // alone.
          ChiefText(chip.title + (chip.count?.let { " \u00b7 $it" } ?: ""),
              ChiefType.ui.at(13.5f), l, maxLines = 1)
          // The pill's border follows the chip's selected state, so it matches the chip's own
          // outline.
          chip.pill?.let { Box(Modifier.border(Tokens.Border.hairline,
              if (chip.selected) colors.accentLine else colors.lineStrong, shape)
              .padding(horizontal = 5.dp, vertical = 1.dp)) {
            ChiefText(it, ChiefType.small.at(11.0f),
                if (chip.selected) colors.accentText else colors.textMuted, maxLines = 1) } }
        }
      }
    }
  }
}

/**
 * A single hairline-divided list group on a card. Rows are keyed by [itemKey] when given,
 * otherwise by index; [empty], when given, is drawn last on a subtle background.
 */
@Composable
fun <T> ManageList(items: List<T>, itemKey: ((T) -> Any)? = null, empty: (@Composable () -> Unit)? = null, row: @Composable (T) -> Unit) {
    val c = Chief.colors
    // Clipping to the large radius keeps the dividers and the subtle empty background inside the
    // card's rounded corners.
    Column(Modifier.fillMaxWidth().chiefCard(c).clip(RoundedCornerShape(Tokens.Radius.lg))) {
        items.forEachIndexed { i, item ->
            key(itemKey?.invoke(item) ?: i) {
                // A hairline is drawn before every row except the first, so n rows get n - 1
                // dividers.
                if (i > 0) Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(c.line))
                row(item)
            }
        }
        // The empty slot is drawn whether or not items exist, after them. A divider separates it
        // only when at least one row sits above.
        if (empty != null) {
            if (items.isNotEmpty()) Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(c.line))
            Box(Modifier.fillMaxWidth().background(c.subtle)) { empty() }
        }
    }
}

/** A padded line of secondary text with an optional secondary action button below it. */
@Composable
fun ManageEmptyLine(words: String, action: EmptyAction? = null, modifier: Modifier = Modifier) {
    // words must not be empty.
    pre(words.isNotEmpty()) { "ManageEmptyLine words must not be empty" }
    val c = Chief.colors
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // The canvas matches the box's size, so the top and bottom hairlines span its full width
        // whatever height the text and button give it.
        Canvas(Modifier.matchParentSize()) {
            val w = Tokens.Border.hairline.toPx()
            drawLine(c.line, Offset(0f, 0f), Offset(size.width, 0f), w)
            drawLine(c.line, Offset(0f, size.height), Offset(size.width, size.height), w)
        }
        // The action button stays below the text, with Tokens.Space.s2 between them.
        Column(Modifier.fillMaxWidth().padding(Tokens.Space.s4), verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            ChiefText(words, ChiefType.small, c.textSecondary)
            if (action != null) ChiefButton(action.perform, ButtonKind.SECONDARY, true) { ButtonText(action.title) }
        }
    }
}

/** Bordered panel for an empty surface, with optional trailing actions. */
@Composable
fun ManageEmptyPanel(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    // Both the title and the message must be non-empty.
    pre(title.isNotEmpty() && message.isNotEmpty()) { "ManageEmptyPanel needs a title and a message" }
    val c = Chief.colors
    val shape = RoundedCornerShape(Tokens.Radius.lg)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(c.subtle, shape)
            .border(Tokens.Border.hairline, c.line, shape)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        // The title is marked as a heading in semantics so screen readers can jump to it.
        ChiefText(title, ChiefType.heading.at(20f), c.text, Modifier.semantics { heading() })
        // The message is capped at 600dp wide even when the panel is wider.
        ChiefText(message,
            ChiefType.body.at(15f),
            c.textSecondary,
            Modifier.widthIn(max = 600.dp),
        )

        // Without actions no row is emitted, so no extra top padding is added.
        if (actions != null) {
            Row(
                modifier = Modifier.padding(top = Tokens.Space.s1),
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                verticalAlignment = Alignment.CenterVertically,
                content = actions,
            )
        }
    }
}

/** Eyebrow heading + content column. Optional trailing actions. */
@Composable
fun ManageSection(
    title: String,
    count: Int? = null,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The count and the actions are passed through to the label, which does the checks and
        // formatting.
        ManageSectionLabel(title, count, actions = actions)
        content()
    }
}

/** Section label with an optional trailing control on the same row. */
@Composable
fun ManageSectionLabel(
    title: String,
    count: Int? = null,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
) {
    pre(title.isNotEmpty()) { "ManageSectionLabel needs a title" }
    // A null count is allowed. Zero and positive counts pass.
    pre(count == null || count >= 0) { "ManageSectionLabel count must not be negative" }
    Row(
        modifier = modifier.fillMaxWidth().heightIn(min = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only a positive count is shown: title Notes with count 3 reads "Notes · 3", while a
        // count of 0 or null reads "Notes".
        val text = if (count != null && count > 0) "$title · $count" else title
        // The eyebrow takes the remaining width, which pushes the actions to the row's end.
        Eyebrow(text, Modifier.weight(1f))
        actions()
    }
}

// A list row: optional leading slot, title with an optional secondary line and
// extra lines, and an optional trailing slot. When a trailing slot is given, the
// row is laid out through a SubcomposeLayout that decides whether the trailing
// slot stays beside the text or moves below it, next to the `under` content.
@Composable
fun ManageRow(
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    titleStyle: TypeStyle = ChiefType.subheading.at(15.5f),
    described: String? = null,
    lines: (@Composable ColumnScope.() -> Unit)? = null,
    under: (@Composable ColumnScope.() -> Unit)? = null,
    flipTitle: Boolean = false,
    leadingAtTop: Boolean = false,
    inset: Dp = 0.dp,
    lineLines: Int = Int.MAX_VALUE,
    titleLines: Int = 2,
    longPress: (() -> Unit)? = null,
    titleLead: (@Composable () -> Unit)? = null,
    titleCut: ((Boolean) -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // title must not be empty.
    pre(title.isNotEmpty()) { "ManageRow title must not be empty" }
    // inset, lineLines and titleLines are each replaced by the result of Drawing.pre checked
    // against their range: inset from 0.dp up, the line counts from 1 up.
    val inset = Drawing.pre(inset, 0.dp..Dp.Infinity) { "ManageRow inset must not be negative" }
    val lineLines = Drawing.pre(lineLines, 1..Int.MAX_VALUE) { "ManageRow lineLines must be at least 1" }
    val titleLines = Drawing.pre(titleLines, 1..Int.MAX_VALUE) { "ManageRow titleLines must be at least 1" }
    val colors = Chief.colors

    // `wrapped` moves the trailing slot out of the title row and below the text.
    val body = @Composable { wrapped: Boolean ->
        val base = modifier.fillMaxWidth().heightIn(min = if (lineLines == 1) 56.dp else 64.dp)
        // A long-press handler installs combinedClickable even when onClick is null; a plain tap then
        // does nothing.
        val tap = if (longPress != null) {
            // The tap handler always invokes onClick if present, so one modifier covers both tap
            // and long press.
            Modifier.combinedClickable(
                role = Role.Button,
                onLongClickLabel = "Actions",
                onLongClick = longPress,
                onClick = { onClick?.invoke() },
            )
        } else if (onClick != null) {
            Modifier.clickable(role = Role.Button, onClick = onClick)
        } else {
            Modifier
        }
        // The start padding adds inset to RowSide: inset 0 gives 14dp, and inset RowIndent gives
        // 66dp.
        Column(
            modifier = base.then(tap).padding(
                start = RowSide + inset,
                top = Tokens.Space.s3,
                end = RowSide,
                bottom = Tokens.Space.s3,
            ),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2, Alignment.CenterVertically),
        ) {
            // leadingAtTop pins the leading slot to the top of a tall text block instead of
            // centring it.
            Row(
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                verticalAlignment = if (leadingAtTop) Alignment.Top else Alignment.CenterVertically,
            ) {
                leading?.invoke()
                // Merging descendants makes the title, subtitle and lines read as one node. A
                // given described replaces their combined text as the description.
                Column(
                    modifier = Modifier.weight(1f).semantics(mergeDescendants = true) {
                        if (described != null) {
                            contentDescription = described
                        }
                    },
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // The title composable is built once here and placed either alone or behind
                    // titleLead, so both paths share the same line limit and overflow callback.
                    val name = @Composable {
                        if (flipTitle) {
                            Flip(title) {
                                ChiefText(it, titleStyle, colors.text, maxLines = titleLines, onOverflow = titleCut)
                            }
                        } else {
                            ChiefText(title, titleStyle, colors.text, maxLines = titleLines, onOverflow = titleCut)
                        }
                    }
                    if (titleLead == null) {
                        name()
                    } else {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            titleLead()
                            // weight with fill = false lets the title shrink and cut while
                            // titleLead keeps its own width.
                            Box(Modifier.weight(1f, fill = false)) {
                                name()
                            }
                        }
                    }
                    // A null or empty subtitle draws nothing, so an empty string does not leave a
                    // gap.
                    if (!subtitle.isNullOrEmpty()) {
                        ChiefText(subtitle, ChiefType.small, colors.textSecondary, maxLines = lineLines)
                    }
                    lines?.invoke(this)
                }
                // Unwrapped, the trailing slot sits at the end of the title row.
                if (!wrapped && trailing != null) {
                    trailing()
                }
            }
            // With a leading slot, content below the text is indented by RowIndent. Without one,
            // it starts flush.
            val below = Modifier.fillMaxWidth().padding(start = if (leading != null) RowIndent else 0.dp)
            // Wrapped, the trailing slot opens the lower row and under fills the width after it.
            if (wrapped && trailing != null) {
                Row(
                    modifier = below,
                    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    trailing()
                    if (under != null) {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                        ) {
                            under()
                        }
                    }
                }
            } else if (under != null) {
                Column(
                    modifier = below,
                    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                ) {
                    under()
                }
            }
        }
    }

    // Without a trailing slot, no layout choice exists, so the row composes directly and skips the
    // probe.
    if (trailing == null) {
        body(false)
        return
    }

    // Measures the row with the trailing slot beside the text first, in a probe without semantics, so
    // only the variant placed is seen and tapped. Slot keys false and true keep the two variants apart.
    SubcomposeLayout { constraints ->
        trailing.hashCode()
        // The probe composes the full unwrapped row. It is only measured, never placed.
        val single = subcompose(Unit) { Box(Modifier.clearAndSetSemantics { }) { body(false) } }.first()
        // The unwrapped row fits when the width is unbounded or its widest natural width is within
        // maxWidth. For example, a 400px natural width under a 360px maximum does not fit.
        val fits = !constraints.hasBoundedWidth ||
            single.maxIntrinsicWidth(constraints.maxHeight) <= constraints.maxWidth
        // The row is composed again under the chosen key, so a fitting row is composed twice, once
        // as the probe and once for display.
        val chosen = subcompose(!fits) { body(!fits) }.first()
        // Only the chosen variant is measured against the real constraints, and it is placed at
        // the origin at its own size.
        val placeable = chosen.measure(constraints)
        layout(placeable.width, placeable.height) {
            placeable.place(0, 0)
        }
    }
}

// ————— lists —————

fun chipLimitMessage(): String =
    "one chip is chosen at most"

private fun chipSemantics(
    chip: ManageChip,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.selected = chip.selected
    chip.described?.let { semantics.contentDescription = it }
}

// ————— rows and links —————

fun sectionLabelMessage(): String =
    "a section is labelled"

fun sectionCountMessage(): String =
    "a count is not negative"

fun linkMessage(): String =
    "a link says where it goes"

/** A quiet link in words, a full target high, that goes where it says. */
@Composable
fun ManageLink(words: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The link text must not be empty.
    pre(words.isNotEmpty()) { linkMessage() }
    Box(
        modifier.heightIn(min = Tokens.Size.target).clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The link text stays to one line inside a box at least a touch target tall.
        ChiefText(words, ChiefType.small, Chief.colors.accentText, maxLines = 1)
    }
}

fun rowNameMessage(): String =
    "a row is named"

fun rowIndentMessage(): String =
    "an indent is not negative"

fun rowLineMessage(): String =
    "a row's line shows at least one line"

fun rowTitleMessage(): String =
    "a row's title shows at least one line"

// The far end is measured against the row's maximum width alone; when the width is
// bounded and the widest far-end part takes more than 0.4 of it, the row is composed
// in its stacked form. The chosen row is placed at the origin at its own size.
private fun SubcomposeMeasureScope.measureRow(
    farEnd: @Composable () -> Unit,
    row: @Composable (stacked: Boolean) -> Unit,
    constraints: Constraints,
): MeasureResult {
    val loose = Constraints(maxWidth = constraints.maxWidth)
    val farEndWidth = subcompose("far end", farEnd).maxOfOrNull { it.measure(loose).width } ?: 0
    val stacked = constraints.hasBoundedWidth && farEndWidth > constraints.maxWidth * 0.4f
    val placeable = subcompose(stacked) { row(stacked) }.first().measure(constraints)
    return layout(placeable.width, placeable.height) {
        placeable.place(0, 0)
    }
}

@Composable
fun ManageChevron() {
    // The chevron is muted and small, meant for a row's trailing slot.
    ChiefIconView(ChiefIcon.CHEVRON, Chief.colors.textMuted, Tokens.Size.iconSmall)
}

// ————— the more menu —————

fun moreEmptyMessage(): String =
    "More holds at least one action"

/**
 * Both the trigger and the menu's dismiss and item handlers change the menu's open state only
 * through this helper.
 */
private fun setMoreOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

/**
 * Used as the description of the icon-only More button, which has no text of its own.
 */
private fun moreDescription(label: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = label
}

/** The More button: a menu of the other actions, each closing the menu before it runs. */
@Composable
fun ManageMore(actions: List<MenuAction>, moreLabel: String, modifier: Modifier = Modifier) {
    // The list of actions must not be empty.
    pre(actions.isNotEmpty()) { moreEmptyMessage() }
    val colors = Chief.colors
    // Remembered per ManageMore, so each More button has its own menu state, starting closed.
    val open = remember { mutableStateOf(false) }
    Box(modifier) {
        Box(
            Modifier.size(Tokens.Size.target)
                .clickable(role = Role.Button) { setMoreOpen(open, true) }
                .semantics { moreDescription(moreLabel, this) },
            contentAlignment = Alignment.Center,
        ) {
            ChiefIconView(ChiefIcon.MORE, colors.textSecondary)
        }
        DropdownMenu(
            expanded = open.value,
            onDismissRequest = { setMoreOpen(open, false) },
            modifier = Modifier.background(colors.surface),
        ) {
            for (action in actions) {
                // The danger colour is checked first, so a disabled danger action still shows in
                // the danger colour, while its click is still turned off by enabled.
                DropdownMenuItem(
                    text = {
                        ChiefText(
                            action.title,
                            ChiefType.ui,
                            if (action.danger) colors.danger else if (action.enabled) colors.text else colors.textMuted,
                        )
                    },
                    onClick = {
                        setMoreOpen(open, false)
                        action.perform()
                    },
                    enabled = action.enabled,
                )
            }
        }
    }
}

// ————— the list chooser —————

fun selectEmptyMessage(): String =
    "one option is chosen"

fun settingMessage(): String =
    "a setting says what it sets"

private fun setSelectOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun selectDescription(required: String, value: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "$required: $value"
}

// ————— the switch —————

// A switch themed once: the on-accent thumb over the accent track. A label is required,
// because it is read as the switch's description.
@Composable
fun ManageSwitch(
    on: Boolean,
    described: String,
    enabled: Boolean = true,
    change: (Boolean) -> Unit,
) {
    pre(described.isNotEmpty()) { switchMessage() }
    val colors = Chief.colors
    // Only the checked thumb and track colours are overridden; every other state keeps the
    // SwitchDefaults colours.
    Switch(
        on,
        change,
        Modifier.semantics { contentDescription = described },
        enabled,
        SwitchDefaults.colors(
            checkedThumbColor = colors.onAccent,
            checkedTrackColor = colors.accent,
        ),
    )
}

/**
 * Message for ManageSwitch's check that described is non-empty.
 */
fun switchMessage(): String =
    "a switch says what it turns"

// ————— the periodic notes —————

fun emptyLineMessage(): String =
    "an empty section says what will be here"

fun emptyPanelMessage(): String =
    "an empty page says what it will hold and why"

// Marks the empty panel's title as a heading.
private fun emptyPanelHeading(semantics: SemanticsPropertyReceiver) {
    semantics.heading()
}

// ————— ways to start —————

// Up to three ways to start, offered as a list in their own section; nothing
// shows when there are none.
@Composable
fun WaysToStart(
    ways: List<StartWay>,
) {
    // At most three ways to start are allowed.
    pre(ways.size <= 3) { waysToStartMessage() }
    // An empty list returns before the section is composed, so not even its label appears.
    if (ways.isEmpty()) return

    // The section has no count or actions, so its label reads just its title.
    ManageSection("Ways to start") {
        // Every row has a trailing chevron, so each goes through ManageRow's measuring layout, and
        // the chevron moves under the text when the row is too narrow.
        ManageList(ways) { way ->
            // Each way opens where it starts: its glyph, title and words, and a chevron.
            ManageRow(
                title = way.title,
                subtitle = way.words,
                leading = { Glyph(way.icon) },
                trailing = { ManageChevron() },
                onClick = { way.open() },
            )
        }
    }
}

fun waysToStartMessage(): String =
    "up to three ways to start"
