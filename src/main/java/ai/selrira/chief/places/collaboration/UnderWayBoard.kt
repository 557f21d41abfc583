package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.client.places.CollaborationParticipant
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.places.spaces.boardStatus
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageLink
import ai.selrira.chief.theme.ManageSectionLabel
import ai.selrira.chief.theme.PageRow
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/*
 * The "All" Work board: each space with work under way as a section (who is waiting, what is
 * held now, and the agents working there), then the spaces with nothing on their board. A space's
 * name opens its own board; a card opens the agent's work.
 */

/** One agent's work under way: its face, what it is on, who and how long, and its step. */
@Composable
fun UnderWayCard(row: CollaborationParticipant, now: Long, open: () -> Unit) {
    val c = Chief.colors
    val progress = row.progress
    Row(
        Modifier.fillMaxWidth()
            .clickable(role = Role.Button, onClick = open)
            .padding(vertical = Space.S2)
            .testTag("under-way-card-${row.id}"),
        horizontalArrangement = Arrangement.spacedBy(Space.S3),
        verticalAlignment = Alignment.Top,
    ) {
        UnderWayFace(row)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(Space.S2), verticalAlignment = Alignment.CenterVertically) {
                UnderWayDotView(underWayDot(row, now))
                ChiefText(
                    UnderWayWords.title(row, row.resources).take(600),
                    ChiefType.uiStrong,
                    c.text,
                    maxLines = 2,
                    modifier = Modifier.weight(1f),
                )
            }
            val who = listOf(UnderWayWords.ownerName(row), row.name, UnderWayWords.metaAge(row, now))
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            if (who.isNotEmpty()) ChiefText(who, ChiefType.small, c.textMuted, maxLines = 1)
            if (progress != null) {
                UnderWayStateChip(progress, row.mayHaveStopped(now))
                progress.step?.let { UnderWayStepBar(it, row.mayHaveStopped(now), fullWidth = true) }
                UnderWayWords.quietUpdate(row, progress, now)?.let {
                    ChiefText(it, ChiefType.small, c.textSecondary, maxLines = 2)
                }
            }
        }
    }
}

/**
 * The All board into [scope]: a section for each space with work, with its items and its agents,
 * and the spaces with nothing on them. [open] opens an agent's work, with the section it was in;
 * [pick] narrows the board to a space (null for all).
 */
internal fun underWayEverything(
    scope: LazyListScope,
    everything: UnderWayEverything,
    now: Long,
    column: Modifier,
    animated: Boolean,
    open: (CollaborationParticipant, UnderWaySection?) -> Unit,
    pick: (String?) -> Unit,
) {
    UnderWayWords.everywhere(everything.working, everything.spacesWithWork, everything.waitingOnYou)?.let { line ->
        scope.item(key = "everywhere") {
            ChiefText(line, ChiefType.small, Chief.colors.textSecondary, modifier = column.testTag("collaboration-everywhere"))
        }
    }
    if (everything.empty && everything.quiet.isEmpty() && everything.read) {
        scope.item(key = "nothing") {
            ChiefText("Nothing is under way in your spaces.", ChiefType.body, Chief.colors.text, modifier = column)
        }
    }
    for (section in everything.sections) {
        scope.item(key = "section:${section.id}") {
            val body = if (animated) column.animateContentSize() else column
            Column(body.testTag("collaboration-section-${section.id}"), verticalArrangement = Arrangement.spacedBy(Space.S2)) {
                ManageSectionLabel(section.name.take(200), section.working(now).takeIf { it > 0 }) {
                    ManageLink("Board ›") { pick(section.id) }
                }
                if (!section.available) {
                    ChiefText("This space can't be read right now.", ChiefType.small, Chief.colors.textMuted)
                }
                (section.waiting + section.now).forEach { item ->
                    SectionItem(item, section.overlaps[item.id.lowercase()]) { pick(section.id) }
                }
                section.older.forEach { row ->
                    UnderWayCard(row, now) { open(row, section) }
                    section.overlaps["work:${row.id}"]?.let { words ->
                        ChiefText(words, ChiefType.uiStrong.at(13f), Chief.colors.warning, Modifier.padding(start = 40.dp))
                    }
                }
            }
        }
    }
    if (everything.quiet.isNotEmpty()) {
        scope.item(key = "quiet") {
            NothingOnTheBoard(everything.quiet, column) { pick(it) }
        }
    }
    if (everything.unread > 0) {
        scope.item(key = "unread") {
            ChiefText(UnderWayWords.unreadSpaces(everything.unread), ChiefType.small, Chief.colors.textMuted, modifier = column)
        }
    }
}

/** A board item in a space's section: its number and title, its state; a tap opens the board. */
@Composable
private fun SectionItem(item: BoardItem, overlap: String?, open: () -> Unit) {
    PageRow(
        "#${item.number} ${item.title}".take(300),
        subtitle = overlap,
        status = boardStatus(item),
        who = item.waitsOn,
        meta = item.line?.takeIf { it.isNotEmpty() },
        modifier = Modifier.testTag("collaboration-item-${item.id}"),
        onClick = open,
    )
}
