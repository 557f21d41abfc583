package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clearAndSetSemantics
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.spaces.SpaceWords
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.PersonAvatar
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Minimum touch size for the header's controls.
 */
val TOUCH = 48.dp

@Composable
fun ChatFaces(faces: List<FacePerson>, size: Dp, ring: Color, modifier: Modifier = Modifier) {
    // An empty list would render a row with nothing in it and an empty description.
    pre(faces.isNotEmpty()) { "at least one face" }
    // The negative spacing overlaps each face by 30% of its size: at 28dp, 8.4dp.
    Row(
        modifier.clearAndSetSemantics {
            // One description replaces the avatars' own nodes, and the current user is spoken as
            // "You".
            contentDescription = faces.joinToString(", ") { if (it.isYou) "You" else it.name }
        },
        horizontalArrangement = Arrangement.spacedBy(-size * 0.3f),
        verticalAlignment = Alignment.Top,
    ) {
        // Each face is ringed in the ground colour; later faces draw over earlier ones where they overlap.
        for (person in faces) Box(
            Modifier.border(2.dp, ring, CircleShape),
            contentAlignment = Alignment.TopStart,
        ) { PersonAvatar(person.name, person.picture, person.isYou, size, address = person.address) }
    }
}

/**
 * Uses the same 600dp threshold as chatCompact, so changing one should change the other.
 */
@Composable
fun chatTyping(chat: ChatModel): Boolean =
    chat.composerFocused && WindowInsets.isImeVisible && LocalConfiguration.current.screenWidthDp < 600

@Composable
fun ChatHeader(
    title: String,
    subtitle: String?,
    detail: String?,
    status: String?,
    faces: List<FacePerson>,
    back: () -> Unit,
    onOpen: (() -> Unit)?,
    openLabel: String,
    people: HeaderPeople? = null,
    extra: (@Composable () -> Unit)? = null,
    expanded: Boolean = false,
    actions: (@Composable () -> Unit)? = null,
    backLabel: String = "Back to conversations",
    isPrivate: Boolean = false,
    more: @Composable () -> Unit,
) {
    val c = Chief.colors
    // When expanded, the status or the subtitle line is spoken rather than shown.
    val subline = if (expanded) status ?: listOfNotNull(subtitle, detail).joinToString(", ").ifEmpty { null } else null
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = if (expanded) TOUCH else 56.dp)
                .padding(start = 4.dp, end = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 48dp box keeps the back target at the touch minimum whatever the icon's size.
            Box(
                Modifier.size(TOUCH).clickable(role = Role.Button, onClick = back)
                    .semantics { contentDescription = backLabel },
                contentAlignment = Alignment.Center,
            ) { ChiefIconView(ChiefIcon.BACK, c.text) }
            // The clickable sits before the padding in the chain, so the padding is part of the
            // tap area.
            val openable = if (onOpen != null) {
                // One merged label for the whole title block, so a screen reader reaches the control once.
                Modifier.clickable(role = Role.Button, onClick = onOpen).semantics(mergeDescendants = true) {
                    // The status is added only once: when expanded and a status exists, subline
                    // equals the status, so the second clause stays silent. With openLabel
                    // "Details" and status "Updates delayed", this reads "Details, Updates
                    // delayed"; collapsed with no status, it reads just openLabel.
                    contentDescription = openLabel +
                        (if (status != null) ", $status" else "") + (if (status == null && subline != null) ", $subline" else "")
                }
            } else Modifier.semantics(mergeDescendants = true) {
                heading()
                // The fallback title must match the shown title below, or spoken and visible text
                // differ.
                if (subline != null) contentDescription = (title.ifBlank { "Conversation" }) +
                    ", " + subline
            }
            Column(
                Modifier.weight(1f).heightIn(min = TOUCH).then(openable).padding(horizontal = 4.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The non-filling weight lets a long title shrink and ellipsize without
                    // pushing the private mark off the row.
                    ChiefText(
                        title.ifBlank { "Conversation" },
                        ChiefType.heading.at(if (expanded) 17f else 19f),
                        c.text,
                        Modifier.weight(1f, fill = false),
                        maxLines = 1,
                    )
                    if (isPrivate) PrivateMark()
                }
                // Expanded shows no second line under the title.
                if (expanded) Unit
                // Connection status shows in the warning colour.
                else if (status != null) Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    ChiefIconView(ChiefIcon.REFRESH, c.warning, 12.dp)
                    ChiefText(status, ChiefType.small.at(12.5f), c.textSecondary, maxLines = 1)
                } else if (subtitle != null || detail != null) Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (subtitle != null) {
                        // With a detail present, the detail takes the weight and truncates first,
                        // so the subtitle keeps its full width.
                        ChiefText(
                            subtitle,
                            ChiefType.small.at(12.5f),
                            c.textSecondary,
                            if (detail != null) Modifier else Modifier.weight(1f, fill = false),
                            maxLines = 1,
                        )
                        // When the block opens something, exactly one chevron closes the line:
                        // after the subtitle here, or after the detail below when there is no
                        // subtitle.
                        if (onOpen != null) ChiefIconView(
                            ChiefIcon.CHEVRON,
                            c.textSecondary,
                            12.dp,
                            modifier = Modifier.rotate(90f),
                        )
                    }
                    // The middle dot appears only between two present parts.
                    if (subtitle != null && detail != null) ChiefText(
                        "\u00b7",
                        ChiefType.small.at(12.5f),
                        c.textMuted,
                    )
                    if (detail != null) ChiefText(
                        detail,
                        ChiefType.small.at(12.5f),
                        c.textSecondary,
                        Modifier.weight(1f, fill = false),
                        maxLines = 1,
                    )
                    if (subtitle == null && onOpen != null) ChiefIconView(
                        ChiefIcon.CHEVRON,
                        c.textSecondary,
                        12.dp,
                        modifier = Modifier.rotate(90f),
                    )
                }
            }

            // The screen's actions sit in the bar when expanded or on a compact screen.
            if ((expanded || chatCompact()) && actions != null) actions()
            // People here, and how many.
            if (people != null && faces.isNotEmpty()) HeaderPeopleButton(faces, people)
            else if (faces.isNotEmpty()) {
                // At most three faces, rimmed in the background colour so the overlaps read as
                // separate circles.
                ChatFaces(faces.take(3), 28.dp, c.bg, Modifier.padding(end = 2.dp))
            }
            more()
        }
        // Extra content is dropped in the expanded bar.
        if (!expanded && extra != null) extra()
        Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(c.line))
    }
}

/**
 * The header's people control: how many are here, whether the people sheet is open, and what
 * opens it.
 */
class HeaderPeople(val count: Int, val open: Boolean, val show: () -> Unit)

/**
 * The header's way into the people sheet: a facepile and the count as one bordered control with a [TOUCH] floor.
 * While the sheet is open the control takes the accent fill.
 *
 * precondition: someone is here
 * postcondition: the label names the row's action and the count reads on
 */
@Composable
fun HeaderPeopleButton(faces: List<FacePerson>, people: HeaderPeople) {
    pre(faces.isNotEmpty()) { "someone is here" }
    val c = Chief.colors
    // Fifty percent corners on each side make a pill shape at any width.
    val shape = RoundedCornerShape(50)
    val named = faces.joinToString(", ") { if (it.isYou) "You" else it.name }
    // The outer box guarantees a 48dp tap height while the visible pill is only 40dp tall.
    Box(
        Modifier.heightIn(min = TOUCH).clickable(role = Role.Button, onClick = people.show).semantics {
            // The spoken names cover every face passed in, not just the two drawn, and the count
            // is independent of that list.
            contentDescription = "People and agents: ${people.count} here, $named"
            // Reports whether the sheet is open.
            selected = people.open
        },
        contentAlignment = Alignment.Center,
    ) {
        Row(
            Modifier
                .heightIn(min = 40.dp)
                .background(if (people.open) c.accentSoft else c.bg, shape)
                .border(Tokens.Border.hairline, if (people.open) c.accentLine else c.line, shape)
                .padding(start = 6.dp, end = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The rims take the control's own fill, so they match it whether open or not.
            ChatFaces(faces.take(2), 26.dp, if (people.open) c.accentSoft else c.bg)
            // The text colour follows the open state so it stays legible on the accent fill.
            ChiefText(people.count.toString(), ChiefType.uiStrong.at(13f), if (people.open) c.accentText else c.text)
        }
    }
}

/** One pane at most: the screen is narrower than 600dp.
 * effect: pure
 */
@Composable
fun chatCompact(): Boolean = LocalConfiguration.current.screenWidthDp < 600

/**
 * One row in a sheet: a leading mark, a label with an optional detail line, and an optional trailing slot.
 * The fill marks the selected row.
 *
 * precondition: the label is the row's whole name
 */
@Composable
fun ChatSheetRow(
    label: String,
    onClick: () -> Unit,
    detail: String? = null,
    selected: Boolean = false,
    emphasized: Boolean = false,
    description: String? = null,
    leading: @Composable () -> Unit,
    trailing: (@Composable () -> Unit)? = null,
) {
    val c = Chief.colors
    val shape = RoundedCornerShape(12.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .background(
                if (selected) c.accentSoft else Color.Transparent,
                shape,
            )
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) {
                // One node for the row, which also reports whether it is the selected one.
                if (description != null) contentDescription = description
                // The receiver is needed because the parameter of the same name shadows the
                // semantics property.
                this.selected = selected
            }
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp), horizontalAlignment = Alignment.Start) {
            // Selected or emphasized rows take the strong weight; emphasized rows also take the accent colour.
            val strong = selected || emphasized
            // Single line; long labels ellipsize rather than grow the row.
            ChiefText(
                label,
                (if (strong) ChiefType.uiStrong else ChiefType.ui).at(15f),
                if (emphasized) c.accentText else c.text,
                maxLines = 1,
            )
            if (detail != null) ChiefText(
                detail,
                ChiefType.small.at(13f),
                c.textSecondary,
                maxLines = 1,
            )
        }
        if (trailing != null) trailing()
    }
}

/**
 * Shown by [ChatHeader] beside the title when the conversation is private.
 */
@Composable
fun PrivateMark() {
    val c = Chief.colors
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
        ChiefIconView(ChiefIcon.LOCK, c.textSecondary, 12.dp)
        ChiefText("Private", ChiefType.small.at(12.5f), c.textSecondary, maxLines = 1)
    }
}

/**
 * The connection state worth showing for a thread, or null when nothing is wrong.
 */
fun connectionWords(thread: ChatThread?): String? = when {
    // The first match wins, so being offline outranks a read error, which outranks reconnecting. A
    // null thread matches no branch and yields null.
    thread?.historyOffline == true -> "Waiting for network"
    thread?.historyReadError != null -> "Couldn't refresh"
    thread?.live is ChatThread.LiveState.Reconnecting -> "Updates delayed"
    thread != null && thread.showingSavedCopy -> "Showing saved messages"
    // "Connecting…" shows only while nothing has loaded yet. A reload with a page on screen shows
    // no status.
    thread?.page == null && thread?.loadState is ChatThread.LoadState.Loading -> "Connecting\u2026"
    else -> null
}

/**
 * effect: pure
 */
fun hereWords(people: Int, agents: Int): String {
    // Negative counts would produce wording such as a minus count of people.
    pre(people >= 0 && agents >= 0) { "counts are not negative" }
    val words = "${SpaceWords.counted(people, "person", "people")} \u00b7 " +
        SpaceWords.counted(agents, "agent", "agents")
    // This holds for any counts, since the dot separator alone is never empty.
    check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "words" }
    return words
}

/** A section heading in a sheet, set in capitals.
 * precondition: a section is named
 */
@Composable
fun ChatSheetSection(title: String, first: Boolean = false) {
    // uppercase() is locale-invariant, so the capitals do not change with the device language.
    pre(title.isNotEmpty()) { "a section is named" }
    ChiefText(
        title.uppercase(),
        ChiefType.label.at(12f),
        Chief.colors.textSecondary,
        Modifier
            .padding(
                start = Tokens.Space.s1,
                top = if (first) Tokens.Space.s2 else Tokens.Space.s4,
                bottom = Tokens.Space.s1,
            )
            .semantics { heading() },
    )
}

/**
 * The sheet row that opens the people and agents here, with their counts.
 *
 * precondition: the counts are not negative
 */
@Composable
fun ChatPeopleRow(faces: List<FacePerson>, people: Int, agents: Int, open: () -> Unit) {
    // The counts are checked here by hereWords before the row is built.
    val words = hereWords(people, agents)
    // The description repeats the detail, so a screen reader hears the counts along with the
    // label.
    ChatSheetRow(
        "People and agents",
        onClick = open,
        detail = words,
        description = "People and agents, $words",
        leading = {
            // Faces when there are any, otherwise a person mark.
            if (faces.isNotEmpty()) ChatFaces(faces.take(2), 30.dp, Chief.colors.surface)
            else ChiefIconView(ChiefIcon.PERSON, Chief.colors.textSecondary, 18.dp)
        },
        trailing = { ChiefIconView(ChiefIcon.CHEVRON, Chief.colors.textSecondary, 18.dp) },
    )
}

/**
 * No description is given, so the merged row reads its label.
 */
@Composable
fun ChatFindRow(find: () -> Unit) =
    ChatSheetRow("Find in this conversation", onClick = find, leading = { ChiefIconView(ChiefIcon.SEARCH, Chief.colors.textSecondary, 18.dp) })
