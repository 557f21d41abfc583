package ai.selrira.chief.places.spaces

import ai.selrira.chief.guard.clickable
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.ChatTimes
import ai.selrira.chief.places.collaboration.LocalOpenWorkBoard
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Size
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * The sheet for one space: the main chat row, the open discussions, the shared actions beneath
 * them, and the row that starts a new discussion.
 */
@Composable
fun DiscussionsSheet(
    model: ChatModel,
    spaceId: String,
    onClose: () -> Unit,
    onNewDiscussion: () -> Unit,
    onSharedProjects: (Boolean) -> Unit,
) {
    val c = Chief.colors
    val spaces = model.spaces
    val discussions = spaces.discussions[spaceId]

    // Prefer the loaded discussions' tally, else the space row's count.
    val waiting = discussions?.mainChat?.waiting ?: spaces.row(spaceId)?.mainChat?.waiting ?: 0
    // Empty when the loaded discussions have no last-message time or are not loaded yet, so the
    // main row then reads just "Everyone".
    val lastLine = discussions?.mainLastAt?.let { " \u00b7 last message " + ChatTimes.friendly(it) } ?: ""
    // A waiting question replaces the last-message text rather than adding to it.
    val mainLine = if (waiting > 0) "Everyone \u00b7 a question waiting for you" else "Everyone" + lastLine

    DiscussionRow(model, spaceId, "main", "Main chat", mainLine, waiting)

    // If this space's discussions are not loaded, only the main chat row and the actions below are
    // shown.
    for (discussion in discussions?.open.orEmpty()) {
        DiscussionRow(
            model,
            spaceId,
            discussion.id,
            discussion.title,
            discussionLine(discussion),
            discussion.waiting,
        )
    }

    val openWorkBoard = LocalOpenWorkBoard.current

    // Shared projects keeps the sheet open, while Work board closes it before opening the board
    // for this space.
    val actions = listOf(
        Triple("Shared projects", ChiefIcon.FOLDER, { onSharedProjects(true) }),
        Triple("Work board", ChiefIcon.CHECKS, {
            onClose()
            openWorkBoard(spaceId)
        }),
    )
    for ((label, icon, onClick) in actions) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .heightIn(min = Size.target)
                .clickable(role = Role.Button, onClick = onClick),
            horizontalArrangement = Arrangement.spacedBy(Space.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed-width icon slot makes both action labels start at the same offset.
            Box(Modifier.width(20.dp)) {
                ChiefIconView(icon, c.textMuted, Size.iconSmall)
            }
            ChiefText(label, ChiefType.uiStrong.at(14.5f), c.text, maxLines = 1)
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth()
            .heightIn(min = Size.target)
            .clickable(role = Role.Button) {
                // The sheet is closed first, then the new discussion is started.
                onClose()
                onNewDiscussion()
            },
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChiefIconView(ChiefIcon.PLUS, c.textSecondary, Size.iconSmall)
        ChiefText("New discussion", ChiefType.ui.at(14.5f), c.textSecondary)
    }
}
