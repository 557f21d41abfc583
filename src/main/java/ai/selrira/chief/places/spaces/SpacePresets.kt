/*
 * Shared Compose pieces for the space screens: headings, a back or cancel header, preset cards
 * with an expandable details panel, search and kind filters, divided card lists, security fact and
 * capability lists, a text composer and a fold. Most are stateless: text, selection and filter
 * values come in as parameters, and changes go back out through callbacks. Only PresetCard and
 * SpaceFold hold their own state, an open flag kept with rememberSaveable. PresetFilters draws
 * PresetChips under its search field. PresetRows wraps a list in one card and draws each entry
 * through a row lambda the caller supplies. Several pieces check through pre that their text is
 * non-empty before drawing.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SecurityEntry
import ai.selrira.chief.client.places.SecurityFacts
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.pre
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
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal val GROUPS_VIOLET = Color(0xFFB092CE)

/** A screen's heading. */
@Composable
internal fun SpaceScreenHeading(words: String, modifier: Modifier = Modifier) {
    // An empty heading is rejected through pre before anything is composed.
    pre(words.isNotEmpty()) { "a heading says something" }
    ChiefText(words, ChiefType.heading.at(21f), color = Chief.colors.text, modifier = modifier.semantics { heading() })
}

/**
 * Draws one preset entry as a row: a fixed leading slot, the name, a summary of at most two lines,
 * a flow of buttons and an optional details panel. Callers put their own buttons in actions, which
 * come first, and in after, which come last, so the "See more" toggle always sits between them.
 */
@Composable
internal fun PresetCard(
    entry: SecurityEntry,
    selected: Boolean = false,
    after: @Composable () -> Unit = {},
    leading: (@Composable () -> Unit)? = null,
    actions: @Composable () -> Unit,
) {
    val colors = Chief.colors
    // Joins pitch and more with a blank line between, dropping each one that is null or empty. For
    // example, pitch "A" with more null gives "A". If both are missing or empty the result is
    // null, which hides both the toggle and the panel.
    val details = listOfNotNull(entry.pitch?.takeIf(String::isNotEmpty), entry.more?.takeIf(String::isNotEmpty))
        .joinToString("\n\n")
        .takeIf(String::isNotEmpty)
    // The summary prefers the non-empty facts among joins, reaches and acts, joined by " · ". For
    // example, "x", "" and "y" give "x · y". If none are left it falls back to pitch and then to
    // plain; an empty pitch is used as it is here.
    val pitch = listOfNotNull(entry.facts.joins, entry.facts.reaches, entry.facts.acts)
        .filter {
            it.isNotEmpty()
        }
        .takeIf {
            it.isNotEmpty()
        }
        ?.joinToString(" · ")
        ?: (entry.pitch ?: entry.plain)
    // The flag is keyed by entry.id, so it survives recreation but starts closed again when this
    // slot shows a different entry.
    var open by rememberSaveable(entry.id) { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) colors.accentSoft else colors.surface.copy(alpha = 0f))
            .padding(horizontal = Tokens.Space.s4, vertical = 12.dp)
            .semantics { this.selected = selected },
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.Top,
    ) {
        // The 22dp slot keeps names aligned whether it holds a leading element, a check or
        // nothing. A leading element takes priority, so a selected card that has one shows no
        // check.
        Box(modifier = Modifier.size(22.dp), contentAlignment = Alignment.Center) {
            if (leading != null) leading() else if (selected) {
                ChiefIconView(
                    ChiefIcon.CHECK,
                    tint = colors.accentText,
                    size = 14.dp,
                )
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            ChiefText(
                entry.name, ChiefType.uiStrong.at(15f),
                color = colors.text,
                modifier = Modifier.semantics { heading() },
            )
            // The summary is capped at two lines; the full text only appears through the details
            // panel.
            ChiefText(pitch, ChiefType.small.at(13.5f), color = colors.textSecondary, maxLines = 2)
            FlowRow(
                modifier = Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
            ) {
                actions()
                if (details != null) {
                    ChiefButton(
                        onClick = { open = !open },
                        kind = ButtonKind.QUIET,
                        compact = true,
                        modifier = Modifier.semantics {
                            // The description changes with the open flag, so screen readers
                            // announce what a tap will do.
                            contentDescription =
                                (if (open) "Close the preview of " else "Preview ") + entry.name
                        },
                    ) {
                        ChiefText("See more →", ChiefType.small, color = Chief.colors.accentText)
                    }
                }
                after()
            }
            // The panel needs details as well as the flag. If details become null while open is
            // true, the panel hides but the flag stays set.
            if (open && details != null) {
                ChiefText(
                    details, ChiefType.small.at(13f), color = colors.textSecondary,
                )
            }
        }
    }
}

/**
 * Draws a top bar with either a back icon or a "Cancel" text button, then the title, then a
 * full-width hairline.
 */
@Composable
internal fun SpaceScreenHeader(
    title: String,
    backLabel: String,
    back: () -> Unit,
    cancel: Boolean = false,
) {
    pre(title.isNotEmpty() && backLabel.isNotEmpty()) { "a header names its screen and its way back" }
    val colors = Chief.colors
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // In cancel mode the visible word labels the button, so backLabel is only applied in the
        // icon branch below.
        if (cancel) {
            Box(
                modifier = Modifier
                    .heightIn(min = Tokens.Size.target)
                    .clickable(role = Role.Button, onClick = back)
                    .padding(horizontal = Tokens.Space.s3),
                contentAlignment = Alignment.Center,
            ) {
                ChiefText("Cancel", ChiefType.ui, color = colors.accentText)
            }
        } else {
            // The icon-only button is a square of touch-target size, and since it shows no text it
            // takes backLabel as its content description.
            Box(
                modifier = Modifier
                    .size(Tokens.Size.target)
                    .clickable(role = Role.Button, onClick = back)
                    .semantics { contentDescription = backLabel },
                contentAlignment = Alignment.Center,
            ) {
                ChiefIconView(ChiefIcon.BACK, tint = colors.text)
            }
        }
        ChiefText(
            title,
            ChiefType.subheading.at(16f),
            color = colors.text,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = Tokens.Space.s2)
                .semantics { heading() },
            textAlign = if (cancel) TextAlign.Center else null,
            maxLines = 2,
        )
        // In cancel mode a spacer at least 64dp wide on the right offsets the Cancel button, so
        // the centered title stays close to the middle of the bar.
        if (cancel) Box(modifier = Modifier.widthIn(min = 64.dp))
    }
    // The divider is emitted as a second node after the Row, so it lands beneath the header only
    // when the caller stacks these vertically.
    Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(colors.line))
}

/**
 * Shows a search field above the kind chips. Both the query and the chosen kind come from the
 * caller; kinds pairs each key with its shown label.
 */
@Composable
internal fun PresetFilters(
    query: String,
    changeQuery: (String) -> Unit,
    kind: String?,
    chooseKind: (String?) -> Unit,
    kinds: List<Pair<String, String>>,
) {
    val colors = Chief.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
    ) {
        ChiefField(
            value = query,
            onValueChange = { changeQuery(it.take(200)) },
            placeholder = "Search: client, community, team…",
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            leading = {
                ChiefIconView(ChiefIcon.SEARCH, tint = colors.textMuted, size = Tokens.Size.iconSmall)
            },
        )
        PresetChips(kind, chooseKind = chooseKind, kinds = kinds)
    }
}

/**
 * Stacks entries inside one card, drawing each one through the row lambda.
 */
@Composable
internal fun PresetRows(entries: List<SecurityEntry>, row: @Composable (SecurityEntry) -> Unit) {
    val colors = Chief.colors
    val shape = RoundedCornerShape(Tokens.Radius.lg)
    // An empty list draws nothing, not even an empty card.
    if (entries.isEmpty()) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .chiefCard(colors)
            .clip(shape),
    ) {
        entries.forEachIndexed { index, entry ->
            if (index > 0) {
                Box(
                    Modifier.fillMaxWidth().padding(start = 50.dp).height(Tokens.Border.hairline)
                        .background(colors.line),
                )
            }
            row(entry)
        }
    }
}

@Composable
internal fun SecurityFactRows(facts: SecurityFacts) {
    val colors = Chief.colors
    val rows = facts.lines()
    if (rows.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        rows.forEach { (label, value) ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
                verticalAlignment = Alignment.Top,
            ) {
                ChiefText(
                    label,
                    ChiefType.small,
                    color = colors.textMuted,
                    modifier = Modifier.widthIn(min = 72.dp),
                )
                // The value takes the remaining width and wraps within it.
                ChiefText(value, ChiefType.small, color = colors.text, modifier = Modifier.weight(1f))
            }
        }
    }
}

/**
 * Draws a titled list in which every line carries the same icon, chosen by tone.
 */
@Composable
internal fun SecurityList(title: String, lines: List<String>, tone: SecurityTone) {
    pre(title.isNotEmpty()) { "a list has a title" }
    // The title is checked before the empty-list return, so an empty title is rejected even when
    // there are no lines to draw.
    if (lines.isEmpty()) return
    val colors = Chief.colors
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        ChiefText(
            title, ChiefType.label,
            color = colors.textMuted,
            modifier = Modifier.semantics { heading() },
        )
        lines.forEach { line ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                verticalAlignment = Alignment.Top,
            ) {
                // The when covers every tone. Each icon is 14dp and moved down 3dp to sit beside
                // the first line of text.
                when (tone) {
                    SecurityTone.CAN -> ChiefIconView(
                        ChiefIcon.CHECK,
                        tint = colors.success,
                        size = 14.dp, modifier = Modifier.padding(top = 3.dp),
                    )
                    SecurityTone.ASKS -> ChiefIconView(
                        ChiefIcon.CLOCK,
                        tint = colors.accent,
                        size = 14.dp, modifier = Modifier.padding(top = 3.dp),
                    )
                    SecurityTone.CANT -> ChiefIconView(
                        ChiefIcon.CLOSE,
                        tint = colors.danger,
                        size = 14.dp, modifier = Modifier.padding(top = 3.dp),
                    )
                    SecurityTone.NOTE -> ChiefIconView(
                        ChiefIcon.INFO,
                        tint = colors.textMuted,
                        size = 14.dp, modifier = Modifier.padding(top = 3.dp),
                    )
                }
                ChiefText(line, ChiefType.small, color = colors.text, modifier = Modifier.weight(1f))
            }
        }
    }
}

/**
 * A multi-line text box with a hint and a send button. The text itself is held by the caller and
 * comes back through words.
 */
@Composable
internal fun SpaceComposer(
    words: String,
    change: (String) -> Unit,
    label: String,
    placeholder: String,
    hint: String,
    button: String,
    primary: Boolean,
    enabled: Boolean,
    send: () -> Unit,
) {
    // The placeholder is not checked and may be empty.
    pre(label.isNotEmpty() && hint.isNotEmpty() && button.isNotEmpty()) { "a composer says what it is for" }
    val colors = Chief.colors
    val shape = RoundedCornerShape(Tokens.Radius.lg)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface, shape)
            .border(Tokens.Border.hairline, colors.lineStrong, shape)
            .padding(Tokens.Space.s3),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        BasicTextField(
            value = words,
            onValueChange = { next ->
                // Failures the boundary owns end the work instead of crashing the field.
                try {
                    // Keeps only the first 4000 characters, so a 5000-character paste reaches
                    // change as its first 4000.
                    change(next.take(4000))
                } catch (e: Throwable) {
                    // Any throwable the boundary does not contain is rethrown unchanged; one it
                    // does contain calls Boundary.workEnded instead.
                    if (!Boundary.contains(e)) throw e
                    Boundary.workEnded()
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 72.dp)
                .semantics { contentDescription = label },
            textStyle = ChiefType.body.text.copy(color = colors.text),
            cursorBrush = SolidColor(colors.accent),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.TopStart) {
                    // The placeholder shows only while words is truly empty. Whitespace hides it,
                    // yet the button below still stays disabled.
                    if (words.isEmpty()) {
                        ChiefText(placeholder, ChiefType.body, color = colors.textMuted)
                    }
                    inner()
                }
            },
        )
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2, Alignment.End),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            // The hint takes the spare width but never less than 180dp. When the row is too narrow
            // for both, the button wraps to its own line, aligned to the end.
            ChiefText(
                hint,
                ChiefType.small,
                color = colors.textSecondary,
                modifier = Modifier
                    .weight(1f)
                    .widthIn(min = 180.dp)
                    .align(Alignment.CenterVertically),
            )
            ChiefButton(
                onClick = send,
                kind = if (primary) ButtonKind.PRIMARY else ButtonKind.SECONDARY,
                compact = true,
                enabled = enabled && words.isNotBlank(),
            ) {
                ButtonText(button)
            }
        }
    }
}

/** A titled row that opens and closes to show its content. */
@Composable
internal fun SpaceFold(title: String, subtitle: String? = null, content: @Composable ColumnScope.() -> Unit) {
    pre(title.isNotEmpty()) { "a fold says what it holds" }
    val colors = Chief.colors
    // The flag is not keyed: it starts closed on entering composition and is restored across
    // recreation.
    var expanded by rememberSaveable { mutableStateOf(false) }
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = Tokens.Size.target)
                .clickable(
                    role = Role.Button,
                    onClickLabel = if (expanded) "Close" else "Open",
                ) { expanded = !expanded },
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChiefIconView(
                ChiefIcon.CHEVRON,
                tint = colors.textSecondary,
                size = 12.dp,
                modifier = Modifier.rotate(if (expanded) 90f else 0f),
            )
            ChiefText(
                if (subtitle != null) "$title · $subtitle" else title,
                ChiefType.small,
                color = colors.textSecondary,
            )
        }
        // The content is composed only while expanded, so any state it remembers is dropped when
        // the fold closes.
        if (expanded) {
            Column(
                modifier = Modifier.padding(bottom = Tokens.Space.s1),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                content = content,
            )
        }
    }
}

/** What Chief reads to write. */
@Composable
internal fun SpaceAuthorReads(people: Boolean) {
    val colors = Chief.colors
    SpaceFold("What Chief reads to write this") {
        // The list is rebuilt on each composition. The middle line about people appears only when
        // people is true, so false gives two bullets.
        buildList {
            add("What was typed here")
            if (people) add("The names of the people in this space")
            add("The names of your connections and machines")
        }.forEach { line ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                ChiefText("•", ChiefType.small, color = colors.textSecondary)
                ChiefText(line, ChiefType.small, color = colors.textSecondary, modifier = Modifier.weight(1f))
            }
        }
        // This fixed note follows the bullets inside the same fold.
        ChiefText(
            "These go to Chief's model provider, OpenRouter. It doesn't read your memory, the space's messages, what you said it may share or any secret, so " +
                "nobody can talk it into opening anything. It applies nothing.",
            ChiefType.small,
            color = colors.textSecondary,
        )
    }
}

@Composable
internal fun PresetChips(kind: String?, chooseKind: (String?) -> Unit, kinds: List<Pair<String, String>>) {
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = "Kinds of space" },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The third argument is true for "All" only when kind is null. For the other chips it is
        // true only on an exact key match, so a kind that matches no key marks no chip.
        TagChip("All", false, kind == null) {
            chooseKind(
                null,
            )
        }
        kinds.forEach { (key, label) ->
            TagChip(label, false, kind == key) { chooseKind(key) }
        }
    }
}
