package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.BoardFace
import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.client.places.BoardWords
import ai.selrira.chief.client.places.CollaborationParticipant
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.LocalPeople
import ai.selrira.chief.places.collaboration.UnderWayWords
import ai.selrira.chief.shell.LocalShellAccount
import ai.selrira.chief.theme.AgentFace
import ai.selrira.chief.theme.AgentMark
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefStatus
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.FactBadge
import ai.selrira.chief.theme.ManageSectionLabel
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.PageRow
import ai.selrira.chief.theme.PersonAvatar
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

import java.time.Instant

/** The face of whoever holds a row: the signed-in member's own face when it's them, otherwise a
 * person built from the board's words, with the picture from the people map when it has one.
 * Agents, sessions and the Chief wear their mark; people get a plain avatar. */
@Composable
fun WorkFace(face: BoardFace) {
    // On your own row the signed-in account's face wins. If there is no account or person, it
    // falls back to the board's name, with the people map's picture before the board's.
    val person = (if (face.you) LocalShellAccount.current?.person?.face else null)
        ?: FacePerson(face.name, LocalPeople.current?.picture(face.userId) ?: face.picture, face.you)
    val mark = faceMark(face.kind)
    // The tag names the kind, or "person" when there is none, plus "-you" on your own face, e.g.
    // "work-face-agent-you".
    val modifier = Modifier.testTag("work-face-${face.kind ?: "person"}${if (face.you) "-you" else ""}")
    if (mark != null) {
        AgentFace(mark, person, 28.dp, Chief.colors.surface, modifier)
    } else {
        PersonAvatar(person.name, person.picture, person.isYou, 28.dp,
            modifier.padding(end = 5.5.dp, bottom = 5.5.dp), person.address)
    }
}

/** A row for earlier work: its title, who did it, its progress and age, with an optional note
 * shown in the warning colour underneath. */
@Composable
fun OlderWorkRow(
    work: CollaborationParticipant, who: String, now: Long, note: String? = null,
    open: () -> Unit,
) {
    // Ended work is checked before activity, so it never shows working or quiet.
    val ended = UnderWayWords.endedAt(work) != null
    Column(Modifier.fillMaxWidth()) {
        // The title is cut to 600 characters, and progress is flattened to one line of at most
        // 120.
        val title = UnderWayWords.title(work, work.resources).take(600)
        val progress = work.progress?.text?.let { BoardWords.oneLine(it, 120) } ?: ""
        // Empty parts are dropped so no separator dangles. A who of "x", no progress and age "5m"
        // gives "x · 5m".
        val meta = listOf(who, progress, UnderWayWords.metaAge(work, now))
            .filter { it.isNotEmpty() }
            .joinToString(" · ")
        // Ended work shows no status.
        val status = if (ended) null else if (work.active(now)) ChiefStatus.WORKING else ChiefStatus.QUIET
        // The owner's kind is "chief" when the work has a run and "agent" otherwise, so an owner
        // always gets a mark and never a plain avatar.
        PageRow(
            title,
            meta,
            status,
            Modifier.testTag("older-work-${work.id}"),
            leading = {
                WorkFace(
                    BoardFace(
                        work.ownerId,
                        UnderWayWords.ownerName(work).ifBlank { "Someone" },
                        work.viewerOwnsContext,
                        if (work.run != null) "chief" else "agent",
                        work.ownerPicture,
                    )
                )
            },
            onClick = open,
        )
        // Only a null note is skipped; an empty note still takes a line.
        if (note != null) {
            ChiefText(note, ChiefType.uiStrong.at(13f), Chief.colors.warning,
                Modifier.padding(start = 60.dp, bottom = Tokens.Space.s2))
        }
    }
}

/** One row of the work board. Nested rows indent so the relation reads without a drawn line. */
@Composable
fun WorkRow(
    item: BoardItem, a: WorkRowActions, nested: Boolean = false,
    trailing: @Composable () -> Unit = {},
) {
    val c = Chief.colors
    // A missing stream lead is dropped, leaving just the item's line with no separator.
    val line = listOfNotNull(item.streamLead(nested), item.line).joinToString(" · ")
    Column(
        Modifier.fillMaxWidth().padding(start = if (nested) 28.dp else 0.dp)
            .testTag(if (nested) "work-row-nested-${item.id}" else "work-row-${item.id}"),
    ) {
        val fact = BoardWords.fact(item.needs)
        // The first matching branch wins, so a takeable item never gets the reopen button.
        val action: (@Composable () -> Unit)? = when {
            item.takeable && a.personal -> {
                {
                    // Keyed on both, so the click lambda keeps its identity across recompositions
                    // and is rebuilt only when the actions or the item change.
                    val act = remember(a, item) { { a.chiefTake(item) } }
                    ChiefButton(act, ButtonKind.SECONDARY, true, enabled = !a.acting) { ButtonText("Take it") }
                }
            }
            item.takeable -> {
                {
                    val act = remember(a, item) { { a.take(item) } }
                    ChiefButton(act, ButtonKind.SECONDARY, true, enabled = !a.acting) { ButtonText("Take it") }
                }
            }
            // The row button requires not asked and no blocker; the menu's "Put it back on the
            // board" checks neither.
            item.state == "needs_person" && !item.asked &&
                item.blocker == null && item.inYourHands -> {
                {
                    val reopen = remember(a, item) { { a.reopen(item) } }
                    ChiefButton(reopen, ButtonKind.SECONDARY, true, enabled = !a.acting) { ButtonText("Back on the board") }
                }
            }
            else -> null
        }
        // Exactly one of meta and detail is set: detail when a fact exists, with the line beside
        // its badge.
        PageRow(
            title = "#${item.number} ${item.title}",
            // With a fact to show, the meta line moves next to its badge instead.
            meta = if (fact == null) line else null,
            status = boardStatus(item),
            who = item.waitsOn,
            leading = { WorkFace(item.rowFace) },
            menu = workMenu(item, a),
            detail = if (fact != null) {
                {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        FactBadge(BoardWords.needs(item.needs), true, fact)
                        ChiefText(line, ChiefType.small, c.textSecondary, maxLines = 1)
                    }
                }
            } else null,
            action = action,
            onClick = { a.open(item) },
        )
        // Drawn inside the same column, so trailing content shares the nested indent.
        trailing()
    }
}

/** Link to the space's board with the move sheet open on the given item. */
fun boardMoveHref(space: String, item: String): String {
    // Fails on an empty space or item. For example, ("s1", "42") gives
    // "/spaces/s1/board?item=42&move=1".
    pre(space.isNotEmpty() && item.isNotEmpty()) { "a space and an item" }
    return "/spaces/$space/board?item=$item&move=1"
}

/** An item can move while it's neither done nor waiting on a person. */
fun movable(item: BoardItem): Boolean = item.state != "done" && item.state != "needs_person"

/** The mark for an assignee kind: the Chief's halo, an icon for a session or an agent; a person
 * (or an unknown kind) gets none. */
fun faceMark(kind: String?): AgentMark? = when (kind) {
    "chief" -> AgentMark.Halo
    "session" -> AgentMark.Icon(ChiefIcon.TERMINAL)
    "agent" -> AgentMark.Icon(ChiefIcon.AGENT)
    else -> null
}

/** The row's menu: each entry shows only where it applies, and all but Open are disabled while
 * an action is running. */
internal fun workMenu(item: BoardItem, a: WorkRowActions): List<MenuAction> =
    listOfNotNull(
        MenuAction("Open") { a.open(item) },
        MenuAction("Comment…", enabled = !a.acting) { a.comment(item) },
        if (item.takeable && !a.personal) MenuAction(
            "Have my Chief take it", enabled = !a.acting) { a.chiefTake(item) } else null,
        if (item.takeable && a.personal) MenuAction(
            "Take it", enabled = !a.acting) { a.take(item) } else null,
        if ((item.state == "held" || item.state == "asking") && item.inYourHands)
            MenuAction("Give it back", enabled = !a.acting) { a.giveBack(item) } else null,
        // Only for items an agent holds.
        if ((item.state == "held" || item.state == "asking") && item.inYourHands &&
            item.holderAgentName != null)
            MenuAction("Take it back", enabled = !a.acting) { a.takeBack(item) } else null,
        a.giveTo
            ?.takeIf { item.state != "done" && item.inYourHands && !a.personal }
            ?.let { f -> MenuAction("Give it to…", enabled = !a.acting) { f(item) } },
        a.move
            ?.takeIf { movable(item) && (a.personal || item.inYourHands) }
            ?.let { f -> MenuAction("Move to a space…", enabled = !a.acting) { f(item) } },
        if (item.state == "needs_person" && item.inYourHands)
            MenuAction("Put it back on the board", enabled = !a.acting) {
                // This is offered for any item waiting on a person that is in your hands, even one
                // already asked or blocked.
                a.reopen(item)
            } else null,
        item.holderRun?.takeIf { item.state == "held" }?.let { run ->
            MenuAction("Stop", danger = true, enabled = !a.acting) { a.stop(run) }
        },
    )

/** A row's status from the board's own facts; null when none applies. A held item is working
 * until it has idle words, then quiet if it's idle and otherwise waiting on you. */
internal fun boardStatus(item: BoardItem): ChiefStatus? = when (item.state) {
    "held" -> when {
        // The clock is read at composition, so a held row turns quiet or waiting only when it next
        // recomposes.
        item.idleWords(Instant.now()) == null -> ChiefStatus.WORKING
        item.idleState == "idle" -> ChiefStatus.QUIET
        else -> ChiefStatus.WAITING_ON_YOU
    }
    "needs_person", "asking" ->
        if (item.waitsOnYou) ChiefStatus.WAITING_ON_YOU else ChiefStatus.WAITING_ON
    // An open item that isn't ready reads quiet; a ready one shows no status.
    "open" -> if (item.ready) null else ChiefStatus.QUIET
    else -> null
}

/** A board group's label, with a Take next button when any of its items can be taken. */
@Composable
fun WorkGroupLabel(title: String, count: Int?, items: List<BoardItem>,
                   acting: Boolean, next: () -> Unit) {
    // Fails on an empty title. The count may be null.
    pre(title.isNotEmpty()) { "a group is named" }
    ManageSectionLabel(title, count) {
        // No button for an empty list or one with nothing takeable.
        if (items.any { it.takeable })
            ChiefButton(next, ButtonKind.QUIET, true, enabled = !acting,
                modifier = Modifier.testTag("take-next")) { ButtonText("Take next ↵") }
    }
}

/** The sheet for commenting on an item. The text is capped at 4000 characters; sending closes
 * the sheet. */
@Composable
internal fun CommentSheet(item: BoardItem, acting: Boolean, send: (String) -> Unit, close: () -> Unit) {
    val c = Chief.colors
    // Keyed on the item's id, so a draft is dropped when the sheet is shown for another item.
    var words by remember(item.id) { mutableStateOf("") }
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.surface,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.s4).padding(bottom = Tokens.Space.s6)
                .imePadding(),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        ) {
            ChiefText("Comment", ChiefType.heading.at(22f), c.text, Modifier.semantics { heading() })
            ChiefText("#${item.number} ${item.title}", ChiefType.small, c.textSecondary, maxLines = 2)
            // Longer input, a paste for example, is cut to its first 4000 characters rather than
            // refused.
            ChiefField(words, { words = it.take(4000) }, "Comment",
                modifier = Modifier.testTag("comment-text"), singleLine = false)
            ChiefText("It goes in the item's log. Whoever holds it reads it at its next step; " +
                "nothing new starts.", ChiefType.small.at(13f), c.textMuted)
            // Sends the text as typed, surrounding whitespace included, then closes. The words are
            // read at the click.
            val sendComment = { send(words); close() }
            // Disabled while blank or while an action runs, so a second tap can't send twice.
            ChiefButton(sendComment, ButtonKind.PRIMARY, true, enabled = words.isNotBlank() && !acting,
                modifier = Modifier.testTag("comment-send")) { ButtonText("Comment") }
        }
    }
}
