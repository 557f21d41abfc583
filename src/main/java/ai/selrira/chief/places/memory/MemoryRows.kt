/*
 * Renders three kinds of rows for a memory screen: a cited passage, a person, and a connected
 * source. PassageRow builds its own layout and keeps a per-row expanded flag. PersonRow and
 * SourceRow hand a title, a subtitle and leading or trailing slots to ManageRow. Their subtitles
 * are facts joined by a middle dot. Every action goes out through callbacks the caller passes in,
 * so no state is shared between rows.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryPerson
import ai.selrira.chief.client.places.Passage
import ai.selrira.chief.client.places.PersonReview
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.places.LetterGlyph
import ai.selrira.chief.places.PlaceGlyph
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.PlaceIconView
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageMore
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.PersonAvatar
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * One cited original. [Passage.text] missing means the source moved or
 * changed after Chief cited it. Say so, never show blank.
 *
 * Title, source, and date are quiet context; the passage is the thing. Long
 * passages cap at eight lines behind a toggle.
 */
@Composable
fun PassageRow(passage: Passage, open: () -> Unit) {
    val colors = Chief.colors
    // Held with remember, so the expanded flag belongs to this row and resets when the row leaves
    // composition.
    var expanded by remember { mutableStateOf(false) }
    val text = passage.text
    // The threshold is 600 characters: a 601-character passage gets the toggle, a 600-character
    // one does not. Null text is never long, so a gone passage never shows the toggle.
    val long = text != null && text.length > 600
    Column {
        // Taps are disabled when passage.isGone. A long passage drops its bottom padding to 0 so
        // the toggle button below sits directly under the text.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(!passage.isGone, "Opens the original", Role.Button, open)
                .padding(start = Tokens.Space.s4, end = Tokens.Space.s4, top = 14.dp, bottom = if (long) 0.dp else 14.dp),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            // A missing source falls back to "memory" for both the icon and the label lookup.
            val source = passage.source ?: "memory"
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                PlaceIconView(MemorySources.icon(source), colors.textMuted, Tokens.Size.iconSmall)
                ChiefText(MemorySources.label(source), ChiefType.uiStrong.at(13f), colors.textSecondary, maxLines = 1)
                passage.title?.let {
                    // fill = false lets the title shrink and ellipsize when space is tight without
                    // taking up free space. That space goes to the spacer below, which pushes the
                    // date to the trailing edge.
                    ChiefText(it, ChiefType.small.at(13f), colors.textSecondary, modifier = Modifier.weight(1f, fill = false), maxLines = 1)
                }
                Box(Modifier.weight(1f))
                passage.at?.let {
                    ChiefText(MemoryDates.day(it), ChiefType.mono.at(12f), colors.textMuted, maxLines = 1)
                }
            }
            if (text != null) {
                // A long passage is capped at eight lines until expanded.
                ChiefText(
                    text,
                    ChiefType.body,
                    colors.text,
                    maxLines = if (expanded || !long) Int.MAX_VALUE else 8,
                )
            } else {
                // If a reason is present it is quoted in the message; otherwise the generic
                // moved-or-changed line is shown.
                ChiefText(
                    passage.reason?.let { "This original can't be read any more: $it." }
                        ?: "This original moved or changed since Chief cited it.",
                    ChiefType.small,
                    colors.textMuted,
                )
            }
            // The authorship line appears for both readable and gone passages, inside the tappable
            // area.
            AuthorshipLine(passage.authorship)
        }
        // The toggle sits outside the clickable column, so tapping it only flips expanded and does
        // not open the original.
        if (long) {
            ChiefButton(
                onClick = { expanded = !expanded },
                kind = ButtonKind.QUIET,
                compact = true,
                modifier = Modifier.padding(horizontal = Tokens.Space.s2, vertical = 0.dp),
            ) { ButtonText(if (expanded) "Show less" else "Show the whole passage") }
        }
    }
}

/** One row per person, with their activity over the last 8 weeks. */
@Composable
fun PersonRow(
    person: MemoryPerson,
    pending: Boolean,
    open: () -> Unit,
    mark: (PersonReview) -> Unit,
) {
    // With nothing to say, the row falls back to the contact, then the id.
    val facts = buildList {
        if (person.isClose) add("Close")
        // Zero activity adds nothing here, so an inactive person shows only the other facts or the
        // fallback.
        if (person.activityTotal > 0) add("${MemoryCounts.grouped(person.activityTotal)} in 8 weeks")
        if (person.onChief) add("On Chief")
    }
    val sub = facts.joinToString(" \u00b7 ").ifEmpty { person.contact ?: person.id }
    ManageRow(
        title = person.title,
        subtitle = sub,
        leading = { PersonAvatar(person.title, null, size = 40.dp) },
        trailing = {
            if (!person.isClose) {
                // The menu appears only for people not yet close. Both actions are disabled while
                // pending is true, so a second review cannot start during one in progress.
                ManageMore(
                    listOf(
                        MenuAction("Mark as close", enabled = !pending) { mark(PersonReview.CLOSE) },
                        MenuAction("Remove", danger = true, enabled = !pending) { mark(PersonReview.REMOVE) },
                    ),
                    "More for ${person.title}",
                )
            }
        },
        onClick = open,
    )
}

/** One connection, with what Chief has read from it. */
@Composable
fun SourceRow(summary: MemorySourceSummary, open: () -> Unit) {
    // The icon is looked up from the first source id; with no sources the label is used instead.
    val icon = MemorySources.icon(summary.sources.firstOrNull() ?: summary.label)
    val facts = buildList {
        // The originals count is always added, so this subtitle is never empty, unlike
        // PersonRow's.
        add(MemoryCounts.of(summary.originals, "original", "originals"))
        summary.since?.let { add("since ${MemoryDates.month(it)}") }
        summary.through?.let { add("newest ${MemoryDates.day(it)}") }
        // A single connection is not mentioned; for example, keys of 3 adds "3 connections".
        if (summary.keys > 1) add("${summary.keys} connections")
        if (summary.arriving) add("still reading")
    }
    // This is null for an empty label or one starting with punctuation or a space, which keeps the
    // generic glyph.
    val initial = summary.label.firstOrNull()?.takeIf { it.isLetterOrDigit() }?.toString()
    ManageRow(
        title = summary.label,
        subtitle = facts.joinToString(" \u00b7 "),
        leading = {
            // Generic document, mail and calendar icons give way to the label's initial.
            if (icon in listOf(PlaceIcon.DOC, PlaceIcon.MAIL, PlaceIcon.CALENDAR) && initial != null) {
                LetterGlyph(initial)
            } else {
                PlaceGlyph(icon)
            }
        },
        onClick = open,
        described = "${summary.label}. Shows its originals",
    )
}
