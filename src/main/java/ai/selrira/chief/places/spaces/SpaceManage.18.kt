package ai.selrira.chief.places.spaces

import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.ChatShareMemory
import ai.selrira.chief.places.chat.ChatShareMemorySheet
import ai.selrira.chief.places.filing.SpaceFilingState
import ai.selrira.chief.client.places.FilingIds
import ai.selrira.chief.client.places.SpaceDetail
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefSheet
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Shows the one manage sheet that matches sheet; every branch dismisses through close.
 */
@Composable
fun Sheet(
    m: ChatModel, id: String, space: SpaceDetail, sheet: ManageSheet,
    newDiscussion: () -> Unit, open: (String) -> Unit, close: () -> Unit,
) {
    val s = m.spaces
    val c = Chief.colors
    // Null until this space's people are loaded.
    val people = s.people[id]
    val pad = Modifier.padding(horizontal = Tokens.Space.s5)
    when (sheet) {
        ManageSheet.Invite -> ChiefSheet(title = "Invite to ${space.name}", onDismiss = close) { Column(pad) { s.InviteForm(id, space) } }
        ManageSheet.Agents -> ChiefSheet(title = "Your agents here", subtitle = space.name, onDismiss = close) {
            // Only your own primary agents are listed, and guest agents (non-null guestAgentId)
            // are left out; until this space's people are loaded the list is empty.
            val mine = people?.agents.orEmpty().filter { a -> a.yours && a.primaryIdentity && a.guestAgentId == null }
            Column(pad) { s.YourAgentsHere(id, mine) }
        }
        ManageSheet.Connections -> ChiefSheet(title = "Connections here", subtitle = space.name, onDismiss = close) {
            // Connections renders nothing until this space's people are loaded.
            Column(pad) { people?.let { s.Connections(id, it, manage = true) } }
        }
        ManageSheet.Memory -> s.MemorySheet(id, space, onDismiss = close, onOpenDiscussion = { open("") })
        ManageSheet.ShareMemory -> ChatShareMemorySheet(
            model = remember(id) {
                ChatShareMemory(null).apply { to = ChatShareMemory.To.SPACE; spaceId = id }
            },
            api = m.api, onDismiss = close,
        )
        ManageSheet.Bring -> ChiefSheet(title = "Bring a cap", subtitle = space.name, onDismiss = close) { Column(pad) { s.BringSheet(id, space, close) } }
        ManageSheet.Name -> s.NameSheet(id, space, close)
        ManageSheet.About -> s.AboutSheet(id, space, close)
        ManageSheet.Tags -> s.TagsSheet(id, space, close)
        ManageSheet.Discussions -> ChiefSheet(title = "Discussions", subtitle = space.name, onDismiss = close) { Column(pad) { m.DiscussionsSheet(id, close, newDiscussion, open) } }
        ManageSheet.Share -> ChiefSheet(title = "Share link", subtitle = space.name, onDismiss = close) {
            Column(pad, verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
                s.ShareSheet(id)
                s.SpaceGuestsSection(id, space.manages)
            }
        }
        ManageSheet.Log -> ChiefSheet(title = "Log", subtitle = "Who ran the space's caps; never what was sent or returned", onDismiss = close) { Column(pad) { s.LogSheet(id, space) } }
        ManageSheet.NewMembers -> ChiefSheet(title = "History for new members", subtitle = space.name, onDismiss = close) {
            Column(pad, verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
                ChiefText("Every message is kept as it was said; whoever joins sees the whole history.", ChiefType.small, c.textSecondary)
                ChiefText("Members see this space's discussions and what members choose to share. Your directed Chief requests and explicit grants can authorize private work; only selected results return here. Private chat history stays private.", ChiefType.small, c.textSecondary)
            }
        }
        ManageSheet.Projects -> m.SpaceProjectsSheet(id, onDismiss = close)
        ManageSheet.Filing -> {
            val sid = FilingIds.space(id)
            // The safe cast gives null for any filing state other than Read, and also when the id
            // has no filing space.
            val read = sid?.let { s.filing.spaces[it] } as? SpaceFilingState.Read
            // Both checks are needed: the sheet takes the filing id and a Read state, never this
            // space's own id.
            if (sid != null && read != null) {
                s.SpaceFilingSheet(sid, read, onDismiss = close)
            } else {
                // Nothing to show for this space's filing; dismiss the sheet.
                LaunchedEffect(Unit) { close() }
            }
        }
        is ManageSheet.Review -> s.ReviewSheet(id, space, sheet.id, onDismiss = close)
    }
}
