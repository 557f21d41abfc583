/*
 * Compose building blocks for a space's Work board: a segmented switch between a space's Chat,
 * Memory and Work board sides, a dropdown that picks which scope the board shows, a "Follows"
 * line, the full board section built around SpaceBoardSection, and a line naming spaces whose
 * boards are empty. Each piece only reports taps through its callbacks. The caller must act on a
 * callback and recompose with new arguments, such as a new scope or shown side, before the view
 * changes. The only state kept here is the picker's open flag. The two composition locals give
 * callers a way to supply board-opening actions and default to doing nothing.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.client.places.BoardInProgress
import ai.selrira.chief.client.places.BoardWords
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.spaces.SpaceBoardSection
import ai.selrira.chief.places.spaces.SpaceDiscussionRef
import ai.selrira.chief.shell.BoardScope
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.CountBadge
import ai.selrira.chief.theme.CountTone
import ai.selrira.chief.theme.ManageLink
import ai.selrira.chief.theme.ManageSectionLabel
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp

/** Opens the Work board for a scope; does nothing unless provided. */
val LocalOpenWorkBoard = staticCompositionLocalOf<(BoardScope) -> Unit> { {} }

/** Opens a space's discussion on its board; does nothing unless provided. */
val LocalOpenSpaceBoard = staticCompositionLocalOf<(SpaceDiscussionRef) -> Unit> { {} }

/**
 * Draws one pill segment per SpaceSide, in enum order, inside a bordered pill. The segment for
 * `shown` is drawn inverted and marked selected.
 */
@Composable
fun SpaceBoardSwitch(
    shown: SpaceSide,
    progress: BoardInProgress?,
    chat: () -> Unit,
    board: () -> Unit,
    // Opens the Memory side; does nothing by default.
    memory: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val c = Chief.colors
    // A zero count shows no badge.
    val counted = progress?.takeIf { it.count > 0 }
    Row(
        modifier = modifier.clip(RoundedCornerShape(Tokens.Radius.pill)).border(Tokens.Border.hairline, c.lineStrong, RoundedCornerShape(Tokens.Radius.pill)).background(c.surface).padding(3.dp).testTag("space-board-switch"),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The label `when` below is an exhaustive expression, so a new SpaceSide entry will not
        // compile until it has a label.
        for (s in SpaceSide.entries) {
            val on = s == shown
            // Only the Work board segment wears the count.
            val label = when (s) {
                SpaceSide.CHAT -> "Chat"
                SpaceSide.MEMORY -> "Memory"
                SpaceSide.BOARD -> "Work board"
            }
            // Only the board segment uses BoardWords for its spoken text. With no progress, or a
            // count of 0, `counted` is null, so it asks for boardSegment(0, false). With a count
            // of 5 and atLeast true, it asks for boardSegment(5, true).
            val say = if (s == SpaceSide.BOARD) {
                BoardWords.boardSegment(
                    counted?.count ?: 0,
                    counted?.atLeast == true,
                )
            } else label
            // Test tags come from the lowercased enum name, giving "space-switch-chat",
            // "space-switch-memory" and "space-switch-board".
            Row(
                modifier = Modifier.clip(RoundedCornerShape(Tokens.Radius.pill)).background(if (on) c.text else c.surface).clickable(role = Role.Tab) {
                    // Tapping the side already shown does nothing, so a callback fires only on a
                    // real switch.
                    if (!on) when (s) {
                        SpaceSide.CHAT -> chat()
                        SpaceSide.BOARD -> board()
                        SpaceSide.MEMORY -> memory()
                    }
                }.semantics(mergeDescendants = true) {
                    selected = on
                    contentDescription = say
                }.heightIn(min = 32.dp).padding(horizontal = 12.dp).testTag("space-switch-${s.name.lowercase()}"),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ChiefText(label, ChiefType.ui.at(13f), if (on) c.bg else c.textSecondary, maxLines = 1)
                // The badge takes the same count and atLeast flag as the spoken text, so what is
                // seen and what is heard agree.
                if (s == SpaceSide.BOARD) counted?.let { CountBadge(it.count, CountTone.NEW, compact = true, plus = it.atLeast) }
            }
        }
    }
}

/** Picks whose board the view shows. `spaces` pairs each space id with
 *  its name. */
@Composable
fun WorkBoardPicker(
    scope: BoardScope,
    spaces: List<Pair<String, String>>,
    // Whether the picker offers "Your space".
    yours: Boolean,
    // The name shown for a space missing from `spaces`.
    fallback: String,
    modifier: Modifier = Modifier,
    choose: (BoardScope) -> Unit,
) {
    // Checked on every composition, even when the scope is not a Space and the fallback is never
    // shown.
    pre(fallback.isNotBlank()) { "a name for a space not listed" }
    val c = Chief.colors
    // Remembered across recompositions. It starts closed, opens on a tap of the pill, and closes
    // on dismiss or on a pick.
    val open = remember { mutableStateOf(false) }
    // For a Space scope the first pair with a matching id gives the name. With spaces [("a",
    // "Alpha")], Space("a") shows "Alpha" and Space("b") shows the fallback.
    val name = when (scope) {
        BoardScope.All -> "All spaces"
        BoardScope.Yours -> "Your space"
        is BoardScope.Space -> spaces.firstOrNull { it.first == scope.id }?.second ?: fallback
    }
    Box(modifier = modifier) {
        Row(
            modifier = Modifier.clip(RoundedCornerShape(Tokens.Radius.pill)).border(Tokens.Border.hairline, c.lineStrong, RoundedCornerShape(Tokens.Radius.pill)).background(c.surface).clickable(onClickLabel = "Choose a space", role = Role.Button) { open.value = true }.heightIn(min = 36.dp).padding(horizontal = 14.dp).semantics {
                contentDescription = "Space: $name"
            }.testTag("work-board-picker"),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The visible name is cut to 80 characters, but the spoken description above keeps the
            // full name.
            ChiefText(name.take(80), ChiefType.ui.at(14f), c.text, maxLines = 1)
            ChiefText("\u25be", ChiefType.ui.at(12f), c.textSecondary)
        }
        DropdownMenu(
            expanded = open.value,
            onDismissRequest = { open.value = false },
            modifier = Modifier.background(c.surface),
        ) {
            // Options are "All spaces", then "Your space" only when `yours` is set, then the
            // spaces in the given order. If the scope is Yours and `yours` is false, no row
            // carries the tick.
            val options = buildList {
                add(BoardScope.All to "All spaces")
                if (yours) add(BoardScope.Yours to "Your space")
                for ((id, n) in spaces) add(BoardScope.Space(id) to n)
            }
            for ((candidate, label) in options) DropdownMenuItem(
                text = {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ChiefText(label, ChiefType.ui.at(14f), c.text)
                        // The tick marks the option equal to the current scope.
                        if (candidate == scope) ChiefIconView(ChiefIcon.CHECK, c.accentText, 13.dp)
                    }
                },
                onClick = { open.value = false; choose(candidate) },
            )
        }
    }
}

/** What the space follows, with a way to change it. */
@Composable
fun WorkBoardFollows(repositories: List<String>, modifier: Modifier, open: () -> Unit) {
    // The caller must not show this row for a space that follows nothing. WorkBoardSection keeps
    // this rule by skipping the row when the list is empty.
    pre(repositories.isNotEmpty()) { "the space follows something" }
    val c = Chief.colors
    // Each repository is formatted by UnderWayWords.repository and joined with ", ". For example,
    // two repositories read "Follows X, Y".
    val follows = "Follows " + repositories.joinToString(", ", transform = UnderWayWords::repository)
    // The whole row is one button of at least target height. Its spoken text ends in ". Change",
    // because the visible "Change" is merged into the row.
    Row(
        modifier = modifier.heightIn(min = Tokens.Size.target).clickable(role = Role.Button, onClick = open).semantics(mergeDescendants = true) {
            contentDescription = "$follows. Change"
        }.testTag("collaboration-follows"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Long names ellipsize; the Change target stays whole.
        ChiefText(follows + " · ", ChiefType.small.at(13f), c.textMuted, maxLines = 1, modifier = Modifier.weight(1f, fill = false))
        ChiefText("Change", ChiefType.small.at(13f), c.accentText, maxLines = 1)
    }
}

/** The Work board as one section: a header with its way back to the
 *  chat, and the space's board. */
@Composable
fun WorkBoardSection(
    chat: ChatModel,
    spaceId: String,
    label: String,
    yours: Boolean,
    endWords: String,
    end: () -> Unit,
    openRun: (String) -> Unit,
    modifier: Modifier = Modifier,
    working: List<Pair<String, @Composable () -> Unit>> = emptyList(),
    itemWork: @Composable (String) -> Unit = {},
    onToggle: ((Boolean) -> Unit)? = null,
    repositories: List<String> = emptyList(),
    onFollows: () -> Unit = {},
    onOlder: (() -> Unit)? = null,
    exhausted: Boolean = false,
    opening: String? = null,
) {
    // The space id and end words must be non-empty and the label non-blank. The id also forms the
    // test tags below.
    pre(spaceId.isNotEmpty() && label.isNotBlank() && endWords.isNotEmpty()) {
        "a space, labelled, with its way to its chat"
    }
    val c = Chief.colors
    // The column's tag is "your-space" for the user's own space, otherwise "work-board-" plus the
    // id.
    Column(
        modifier = modifier.fillMaxWidth().testTag(if (yours) "your-space" else "work-board-$spaceId"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The label is cut to 200 characters and marked as a heading. The end link beside it calls
        // `end`.
        ManageSectionLabel(
            label.take(200),
            modifier = Modifier.semantics { heading() },
        ) {
            ManageLink(endWords, onClick = end)
        }
        if (yours) ChiefText(
            "Only you. Your Chief works here with your caps and keys.",
            ChiefType.small,
            c.textSecondary,
        )
        SpaceBoardSection(chat, spaceId, onToggle, itemWork, yours, openRun, opening, working)
        // The follows row appears only with repositories, which keeps WorkBoardFollows' non-empty
        // precondition.
        if (repositories.isNotEmpty()) WorkBoardFollows(repositories, Modifier, onFollows)
        // The older-cards button shows only when `onOlder` is given. `exhausted` disables it but
        // keeps it visible.
        onOlder?.let { older ->
            ChiefButton(
                older,
                ButtonKind.QUIET,
                true,
                enabled = !exhausted,
                modifier = Modifier.testTag("work-board-older-$spaceId"),
            ) {
                ChiefText("Show older cards", ChiefType.ui, c.text)
            }
        }
    }
}

/** The spaces whose board has nothing on it, each named and each
 *  opening its own board. The names render literally. */
@Composable
fun NothingOnTheBoard(
    quiet: List<Pair<String, String>>,
    modifier: Modifier = Modifier,
    choose: (String) -> Unit,
) {
    // The list must hold at least one space, or the sentence would have no names to end with a
    // period.
    pre(quiet.isNotEmpty()) { "a quiet space" }
    val c = Chief.colors
    // The spoken line is built from the same 200-character names that are drawn, so screen readers
    // hear what is shown.
    val line = BoardWords.nothingIn(quiet.map { it.second.take(200) })
    // Descendants are not merged, so the container speaks the whole sentence while each name stays
    // its own button.
    FlowRow(
        modifier = modifier.semantics(mergeDescendants = false) {
            contentDescription = line
        }.testTag("work-board-quiet"),
        verticalArrangement = Arrangement.Center,
    ) {
        ChiefText("Nothing on the board in: ", ChiefType.small.at(14f), c.textMuted)
        // Every name but the last is followed by ", " and the last by ".". Three spaces read "A,
        // B, C.". Each name and its punctuation share a Row, so a wrap never splits them.
        quiet.forEachIndexed { index, (id, name) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A minimum height of 32dp, with the text centred in it, makes the tap target
                // taller than the text. A tap passes the space id to `choose`.
                ChiefText(
                    name.take(200),
                    ChiefType.small.at(14f),
                    c.accentText,
                    modifier = Modifier.heightIn(min = 32.dp).wrapContentHeight(
                        Alignment.CenterVertically,
                    ).clickable(role = Role.Button, onClickLabel = "Open its Work board") { choose(id) },
                )
                ChiefText(
                    if (index == quiet.lastIndex) "." else ", ",
                    ChiefType.small.at(14f),
                    c.textMuted,
                )
            }
        }
    }
}
