package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDetail
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.theme.ManageLink
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageSection
import androidx.compose.runtime.Composable

/**
 * The open space's cards, shown after any pending notice from the spaces model.
 */
@Composable
internal fun Cards(
    model: ChatModel,
    s: String,
    detail: SpaceDetail,
    open: (String) -> Unit,
    security: () -> Unit,
) {
    val spaces = model.spaces
    // Dismissing clears the notice, so it is not shown again.
    spaces.notice?.let { ChatNote(it, dismiss = "Done", onDismiss = { spaces.notice = null }) }
    PeopleCard(spaces, s, detail, open)
    if (detail.inSpace) {
        YouHereCard(model, s, open)
    }
    CapsCard(spaces, s, detail, open)
    ThisSpaceCard(model, s, detail, open, security)
    HistoryCard(model, s, detail, open)
    Ending(spaces, s, detail)
}

@Composable
internal fun Card(
    spaces: SpacesModel,
    s: String,
    rows: List<CardRow>,
    total: Int? = null,
    more: Pair<String, () -> Unit>? = null,
    filled: (@Composable () -> Unit)? = null,
) {
    // An empty name fails the precondition.
    pre(s.isNotEmpty()) { "a card is named" }
    // Hidden rows are dropped before the emptiness check, so a card whose rows are all hidden
    // counts as empty.
    val shown = rows.filter { !spaces.holds.hides(it.ref) }
    // Nothing to list, no empty-state content and no action: the card is left out.
    if (shown.isEmpty() && filled == null && more == null) return
    ManageSection(s, total, action = {
        if (more != null) {
            ManageLink(more.first, onClick = more.second)
        }
    }) {
        if (shown.isEmpty() && filled != null) {
            // One placeholder item carries the empty-state content, so it sits inside the same
            // list as rows would.
            ManageList(listOf(Unit), row = { filled() })
        } else if (shown.isNotEmpty()) {
            ManageList(shown, row = { it.RowContent() }, key = { it.ref })
        }
    }
}
