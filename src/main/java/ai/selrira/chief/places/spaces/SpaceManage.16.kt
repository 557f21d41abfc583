package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.FilingIds
import ai.selrira.chief.client.places.SpaceDetail
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.filing.SpaceFilingState
import ai.selrira.chief.theme.PageRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// The "This space" card on the manage page; rows that don't apply to this space are left out.
@Composable
fun ThisSpaceCard(
  model: ChatModel,
  space: String,
  detail: SpaceDetail,
  open: (ManageSheet) -> Unit,
  security: () -> Unit,
) {
  val spaces = model.spaces
  val discussions = spaces.discussions[space]
  // The share row appears only once a link is known for this space.
  val shareLink = spaces.shareLinks[space]
  // "Main chat" is always counted, so the count is never below 1; two open discussions give "3 ›".
  val discussionNames = listOf("Main chat") + (discussions?.open.orEmpty()).map { it.title }
  // listOfNotNull drops the rows that don't apply, and the list order is the order rows are shown.
  val rows = listOfNotNull(
    if (!detail.mayRename) null else CardRow("name") {
      PageRow(
        "Name",
        detail.name,
        trail = "›",
        icon = { Icon(Icons.Outlined.Edit, null) },
        onClick = { open(ManageSheet.Name) },
      )
    },
    CardRow("about") {
      // A blank description counts as unset, and only managers can open it.
      PageRow(
        "What it's for",
        detail.about?.ifBlank { null } ?: "Not said yet",
        trail = if (detail.manages) "›" else null,
        icon = { Icon(Icons.Outlined.Info, null) },
        onClick = if (detail.manages) { { open(ManageSheet.About) } } else null,
      )
    },
    if (!detail.inSpace && !detail.maySetSpaceTags && detail.tags.isEmpty()) null
    else CardRow("tags") {
      // Shown read-only when the space has tags but the viewer is outside it and may not set them;
      // it opens only for members or tag setters.
      PageRow(
        "Tags",
        tagWords(detail),
        trail = if (detail.inSpace || detail.maySetSpaceTags) "›" else null,
        icon = { Icon(Icons.Outlined.Star, null) },
        onClick = if (detail.inSpace || detail.maySetSpaceTags) { { open(ManageSheet.Tags) } } else null,
      )
    },
    if (!detail.inSpace) null else CardRow("discussions") {
      PageRow(
        "Discussions",
        discussionsWords(discussionNames),
        trail = "${discussionNames.size} ›",
        icon = { Icon(Icons.Outlined.Email, null) },
        onClick = { open(ManageSheet.Discussions) },
      )
    },
    if (!detail.inSpace) null else filingRow(spaces, space, open),
    if (!detail.inSpace) null else CardRow("security") {
      PageRow(
        "Security",
        trail = "›",
        icon = { Icon(Icons.Outlined.Lock, null) },
        onClick = security,
      )
    },
    if (shareLink == null) null else CardRow("share") {
      PageRow(
        "Share link",
        shareLinkWords(shareLink),
        trail = "›",
        icon = { Icon(Icons.Outlined.Share, null) },
        onClick = { open(ManageSheet.Share) },
      )
    },
    detail.shelf?.let { shelf -> CardRow("shelf") { ShelfRow(spaces, space, detail.name, shelf) } },
  )
  Card(spaces, "This space", rows)
}

// The filing row is left out when the space has no filing id or its filing state is Absent; it only opens the
// filing page once the state has been read.
fun filingRow(
  spaces: SpacesModel,
  space: String,
  open: (ManageSheet) -> Unit,
): CardRow? {
  // A space with no filing id gets no filing row at all.
  val id = FilingIds.space(space) ?: return null
  // A state not read yet (null) still shows the row, but it stays inert until the state is Read.
  val state = spaces.filing.spaces[id]
  if (state is SpaceFilingState.Absent) return null
  return CardRow("filing") {
    PageRow(
      "Projects this Space is for",
      spaceFilingLine(state),
      trail = "›",
      icon = { Icon(Icons.Outlined.Build, null) },
      onClick = if (state is SpaceFilingState.Read) { { open(ManageSheet.Filing) } } else null,
    )
  }
}
