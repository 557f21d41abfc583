package ai.selrira.chief.shell

import ai.selrira.chief.client.places.OrgMark
import ai.selrira.chief.client.places.RowOrg
import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.clearAndSetSemantics
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The org choice the chip and the screens bounded by an organization read; null where none is provided.
 */
val LocalOrgChoice = compositionLocalOf<OrgChoice?> { null }

/** Whether the zone header carries the organization chip at all: the waiting and manage places. */
fun carriesOrgChip(place: Place): Boolean = place == Place.WAITING || place == Place.MANAGE

/** The mark's edge. */
private val MARK = 16.dp

/** The organization chip — a capsule with its label. Activating it opens the picker: "All orgs" and the orgs you are in, each with its mark, the grouping toggle, then a divider and the change-organization group. */
@Composable
fun OrgChip(choice: OrgChoice, maxWidth: Dp = 168.dp) {
    // The width is checked before the shown test, so a width under 48 dp fails here even where the
    // chip stays hidden.
    val widest = Drawing.pre(maxWidth, 48.dp..Dp.Infinity) { "room for the chip" }
    // A hidden chip draws nothing, picker included, and keeps no open state.
    if (!choice.shown) return
    val colors = Chief.colors
    val narrowed = choice.narrowed
    val label = choice.label
    // A narrowed chip reads in the accent ink.
    val ink = if (narrowed != null) colors.accentText else colors.textSecondary
    // Every item's action closes the picker first, so the menu never stays up over the screen an
    // action opens.
    var open by remember { mutableStateOf(false) }
    Box {
        Box(
            Modifier
                .heightIn(min = Tokens.Size.target)
                .clickable(role = Role.Button) { open = true }
                .semantics(mergeDescendants = true) { contentDescription = OrgChipWords.described(label) },
            contentAlignment = Alignment.Center,
        ) {
            // The capsule is capped at the checked width; the label then takes only the room the
            // chevron leaves.
            Row(
                Modifier.widthIn(max = widest).background(
                    if (narrowed != null) colors.accentSoft else colors.subtle,
                    RoundedCornerShape(50),
                ).padding(start = 9.dp, top = 4.dp, end = 7.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                // Middle: the chevron must not descend to the label's baseline.
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight without fill lets a short label stay its own width while a long one gives
                // way before the chevron does.
                ChiefText(label, ChiefType.small.at(13f), ink, Modifier.weight(1f, fill = false), maxLines = 1)
                ChiefIconView(ChiefIcon.CHEVRON, ink, size = 12.dp, modifier = Modifier.rotate(90f))
            }
        }
        // As a sibling inside the outer box, the menu anchors to the chip.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier.background(colors.surface),
        ) {
            // A heading, not a choice.
            DropdownMenuItem(
                text = { ChiefText("Show", ChiefType.small, colors.textMuted) },
                onClick = {},
                enabled = false,
            )
            // The org-free reading of the zone.
            ShowItem(
                title = "All orgs",
                line = "Everything you're in, each marked with its org",
                chosen = narrowed == null,
                leading = { AllOrgsGlyph() },
            ) { open = false; choice.choose(null) }
            // A row counts as chosen by matching id, not object identity, so a reloaded org with
            // the same id still shows its check.
            for (org in choice.orgs) {
                ShowItem(
                    title = org.title,
                    line = org.role,
                    chosen = org.id == narrowed?.id,
                    leading = { MarkSlot(org.mark, org.title) },
                ) { open = false; choice.choose(org) }
            }
            // The grouping toggle, only when grouping applies.
            choice.groupedByOrg()?.let { grouped ->
                DropdownMenuItem(
                    text = { ChiefText("Group by organization", ChiefType.ui, colors.text) },
                    onClick = { open = false; choice.groupByOrg(!grouped) },
                    leadingIcon = { Box(Modifier.size(MARK)) },
                    trailingIcon = if (grouped) ({
                        // The check appears only when grouped; the state description below carries
                        // On or Off for screen readers either way.
                        ChiefIconView(ChiefIcon.CHECK, colors.accentText, size = Tokens.Size.iconSmall)
                    }) else null,
                    modifier = Modifier.semantics { stateDescription = if (grouped) "On" else "Off" },
                )
            }
            // Above the divider is what you are shown; below it is which organizations you belong
            // to.
            HorizontalDivider(color = colors.line)
            // The second group: change which organizations you are in, not which ones you are shown.
            ShowItem(
                title = "New organization\u2026",
                line = "For a company or a team. You'll be its admin.",
                chosen = false,
                leading = {
                    ChiefIconView(ChiefIcon.PLUS, colors.textSecondary, size = Tokens.Size.iconSmall)
                },
            ) { open = false; choice.openNewOrg() }
            // This row has no second line, so it skips ShowItem, which requires one.
            DropdownMenuItem(
                text = { ChiefText("Organizations & people\u2026", ChiefType.ui, colors.text) },
                onClick = { open = false; choice.openOrgsAndPeople() },
            )
        }
    }
}

private val MARK_CORNER = 4.dp

/** The letter's ink on a filled mark. */
private val MARK_INK = Color(0xFF1D1A16)

/** The leading glyph of the picker's "All orgs" row, sized to the mark it stands where. */
@Composable
private fun AllOrgsGlyph() {
    // The glyph is silent to screen readers; the row's title already says "All orgs".
    Box(Modifier.size(MARK).clearAndSetSemantics {}, contentAlignment = Alignment.Center) {
        Text(
            "\u2217",
            color = Chief.colors.textSecondary,
            style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}

/** A bare org mark — the color square with the letter inside, said by its org's name. An outlined mark drops the fill for a ring in text ink. */
@Composable
fun OrgMarkView(mark: OrgMark, name: String, modifier: Modifier = Modifier, outlined: Boolean = false) {
    // An empty name would leave the mark with nothing to be said by.
    pre(name.isNotEmpty()) { "a mark is said by its org's name" }
    val colors = Chief.colors
    val shape = RoundedCornerShape(MARK_CORNER)
    Box(
        modifier
            .size(MARK)
            .then(
                if (outlined) Modifier.border(1.5.dp, colors.text, shape)
                else Modifier.background(markFill(mark.color), shape)
            )
            .clearAndSetSemantics { contentDescription = name },
        contentAlignment = Alignment.Center,
    ) {
        // A line height equal to the 9 sp size keeps the letter's line from adding leading inside
        // the 16 dp square.
        Text(
            mark.letter,
            color = if (outlined) colors.textSecondary else MARK_INK,
            maxLines = 1,
            style = TextStyle(fontSize = 9.sp, fontWeight = FontWeight.Bold, lineHeight = 9.sp),
        )
    }
}

/** A narrowed zone's note: whose it is, with one act back to "All orgs". Says nothing without a choice or a narrowed org. */
@Composable
fun OrgScopeNote(modifier: Modifier = Modifier) {
    // With no choice provided, or nothing narrowed, the note draws nothing at all.
    val choice = LocalOrgChoice.current ?: return
    val org = choice.narrowed ?: return
    val colors = Chief.colors
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The mark is optional; without one the note starts at its words.
        org.mark?.let { OrgMarkView(it, org.title) }
        ChiefText(
            OrgChipWords.only(org.title),
            ChiefType.small,
            colors.textSecondary,
            Modifier.weight(1f, fill = false),
            maxLines = 1,
        )
        // The dot only separates the words from the action, so it is hidden from screen readers.
        ChiefText("·", ChiefType.small, colors.textMuted, Modifier.clearAndSetSemantics {})
        // The small text still gets a full touch target through the minimum height.
        Box(
            Modifier
                .heightIn(min = Tokens.Size.target)
                .clickable(role = Role.Button) { choice.choose(null) },
            contentAlignment = Alignment.CenterStart,
        ) {
            ChiefText("Show all", ChiefType.small, colors.accentText)
        }
    }
}

/** A picker row: a title over its line, a leading slot, and a check when chosen. */
@Composable
private fun ShowItem(
    title: String,
    line: String,
    chosen: Boolean,
    leading: @Composable () -> Unit,
    onClick: () -> Unit,
) {
    // Both words must be present, so an org whose role is empty fails this check when the picker
    // lists it.
    pre(title.isNotEmpty() && line.isNotEmpty()) { "a choice's words and line" }
    val colors = Chief.colors
    val checkmark: (@Composable () -> Unit)? = if (chosen) {
        { ChiefIconView(ChiefIcon.CHECK, colors.accentText, size = Tokens.Size.iconSmall) }
    } else null
    // Only the chosen row gets a spoken description ending in "shown"; other rows keep whatever
    // their text yields.
    val semantics = Modifier.semantics { if (chosen) contentDescription = "$title, $line, shown" }

    // The title and its line are one choice, one row; the line is smaller and muted.
    DropdownMenuItem(
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                ChiefText(title, ChiefType.ui, colors.text, maxLines = 1)
                ChiefText(line, ChiefType.small.at(12.5f), colors.textMuted, maxLines = 2)
            }
        },
        onClick = onClick,
        leadingIcon = leading,
        trailingIcon = checkmark,
        modifier = semantics,
    )
}

/** A leading slot 16 px wide in every case: the mark, or an empty square of its size. */
@Composable
internal fun MarkSlot(mark: OrgMark?, name: String) {
    // The empty square keeps titles aligned whether or not an org has a mark.
    if (mark != null) OrgMarkView(mark, name) else Box(Modifier.size(MARK))
}

/** The mark's fill by its color word; any other word falls back to grey. */
fun markFill(color: String): Color = when (color) {
    "sage" -> Color(0xFF9CC3A0)
    "sky" -> Color(0xFF86B9E3)
    "clay" -> Color(0xFFD99A6C)
    "plum" -> Color(0xFFC3A1D6)
    "rose" -> Color(0xFFE3A1AD)
    "gold" -> Color(0xFFE0C26A)
    "sand" -> Color(0xFFC9B99A)
    else -> Color(0xFFA9B4C0)
}

/** The mark at a row's leading, whatever the row is; nothing for a row without an org or without a mark. */
@Composable
fun RowOrgMark(org: RowOrg?, modifier: Modifier = Modifier) {
    // Returns with nothing drawn when the row has no org or its org has no mark.
    val mark = org?.mark ?: return
    OrgMarkView(mark, org.name, modifier)
}
