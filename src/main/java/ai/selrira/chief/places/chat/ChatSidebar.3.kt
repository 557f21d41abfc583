package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryGroup
import ai.selrira.chief.client.places.DirectorySectionKey
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * A null expanded means the group cannot be folded: the heading takes no tap, shows no chevron and
 * announces no state.
 */
@Composable
internal fun GroupHeader(
    chat: ChatModel,
    group: DirectoryGroup,
    expanded: Boolean?,
    news: SectionNews,
    first: Boolean,
    last: Boolean,
) {
    val c = Chief.colors
    val scope = chat.scope
    // Keyed on the group id, so the menu starts closed again when this header is composed for a
    // different group.
    var menuOpen by remember(group.groupId) { mutableStateOf(false) }
    // A folded group shows its pending news next to the heading.
    val folded = expanded == false
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = Tokens.Space.S3, top = Tokens.Space.S3, end = Tokens.Space.S3)
            .heightIn(min = TOUCH),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier
                .weight(1f)
                .heightIn(min = TOUCH)
                .then(
                    if (expanded != null) {
                        // The current expanded value is passed as the new collapsed flag, so a tap
                        // folds an open group and opens a folded one.
                        Modifier.clickable(role = Role.Button) { chat.setGroupCollapsed(group, expanded) }
                    } else Modifier,
                )
                .semantics(mergeDescendants = true) {
                    contentDescription = buildString {
                        append(group.name)
                        if (expanded != null) append(if (expanded) ", expanded" else ", collapsed")
                        // New activity is announced only while folded, matching the marker that is
                        // drawn only then.
                        if (folded && news != SectionNews.None) append(", new activity")
                    }
                }
                .padding(start = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
        ) {
            Eyebrow(group.name, modifier = Modifier.weight(1f))
            if (folded) FoldedNews(news)
            if (expanded != null) {
                // Rotated a quarter turn when open; unrotated means folded.
                ChiefIconView(
                    ChiefIcon.CHEVRON,
                    tint = c.textMuted,
                    size = 12.dp,
                    modifier = Modifier.rotate(if (expanded) 90f else 0f),
                )
            }
        }
        // The group menu is anchored to the ⋯ trigger.
        Box {
            // The trigger keeps a full touch-sized box even though its icon is small.
            Box(
                Modifier
                    .size(TOUCH)
                    .clickable(role = Role.Button) { menuOpen = true }
                    .semantics { contentDescription = "Group actions for ${group.name}" },
                contentAlignment = Alignment.Center,
            ) {
                ChiefIconView(ChiefIcon.MORE, tint = c.textMuted, size = Tokens.Size.IconSmall)
            }
            // Sort choices, then rename, move up / down (disabled at the ends) and delete.
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { menuOpen = false },
                modifier = Modifier.background(c.surface),
            ) {
                SortChoices(chat, DirectorySectionKey.Group(group.groupId)) { menuOpen = false }
                DropdownMenuItem(
                    text = { Text("Rename group…") },
                    onClick = {
                        menuOpen = false
                        chat.sidebarSheet = ChatModel.SidebarSheet.RenameGroup(group)
                    },
                )
                // Disabled on the first group, since it has no slot above; the menu closes before
                // the reorder starts in the chat scope.
                DropdownMenuItem(
                    text = { Text("Move up") },
                    onClick = {
                        menuOpen = false
                        scope.launch { chat.moveGroupUp(group) }
                    },
                    enabled = !first,
                )
                // Disabled on the last group for the same reason at the bottom.
                DropdownMenuItem(
                    text = { Text("Move down") },
                    onClick = {
                        menuOpen = false
                        scope.launch { chat.moveGroupDown(group) }
                    },
                    enabled = !last,
                )
                DropdownMenuItem(
                    text = { Text("Delete group") },
                    onClick = {
                        menuOpen = false
                        scope.launch { chat.deleteGroup(group) }
                    },
                )
            }
        }
    }
}
