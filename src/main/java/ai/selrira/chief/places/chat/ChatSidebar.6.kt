package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ConversationRow
import ai.selrira.chief.client.places.Directory
import ai.selrira.chief.client.places.DirectoryListedArchive
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion

@Composable
fun UndoNote(chat: ChatModel, modifier: Modifier = Modifier) {
  val notice = chat.undoNotice ?: return
  val color = Chief.colors
  val space = Tokens.Space
  // A polite live region lets screen readers announce the notice without interrupting.
  Row(
    modifier = modifier
      .fillMaxWidth()
      .semantics { liveRegion = LiveRegionMode.Polite }
      .background(color.infoSoft, RoundedCornerShape(Tokens.Radius.md))
      .padding(horizontal = space.s3, vertical = space.s2),
    horizontalArrangement = Arrangement.spacedBy(space.s2),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    ChiefIconView(ChiefIcon.INFO, color.info, Tokens.Size.iconSmall)
    ChiefText(
      text = notice.words,
      style = ChiefType.small,
      color = color.text,
      modifier = Modifier.weight(1f),
    )
    // The shown notice is passed in, so undo acts on the notice the user saw.
    ChiefButton({ chat.undo(notice) }, ButtonKind.SECONDARY, true) {
      ChiefText("Undo", ChiefType.small, Chief.colors.text)
    }
    ChiefButton({ chat.dismissUndoNotice() }, ButtonKind.QUIET, true) {
      ChiefText("Dismiss", ChiefType.small, Chief.colors.text)
    }
  }
}

internal fun rowWords(
  name: String,
  draft: String?,
  needsHuman: Int,
  hasUnread: Boolean,
  unreadMessages: Int,
  muted: Boolean,
  active: Boolean,
): String {
  pre(name.isNotEmpty() && needsHuman >= 0 && unreadMessages >= 0) { "rowWords needs a name and non-negative counts" }
  // Muted outranks any unread count, so a muted row never shows "new".
  val unread = when {
    muted -> "muted"
    !hasUnread -> null
    unreadMessages > 0 -> "$unreadMessages new"
    else -> "new"
  }
  // Empty parts are skipped. For example, "Ops", active, draft "hi", 2 needing input and 3 unread
  // give "Ops, Draft, hi, 2 need your input, 3 new".
  return listOfNotNull(
    name,
    "Draft".takeIf { active },
    draft?.takeIf { it.isNotEmpty() },
    needsHuman.takeIf { it > 0 }?.let { "${if (it == 1) "1 needs your input" else "$it need your input"}" },
    unread,
  ).joinToString(", ").also { sentence ->
    check(
      ContractKind.POSTCONDITION,
      sentence.startsWith(name) && (!muted || sentence.endsWith(", muted")) && (unread == null || sentence.endsWith(unread)),
    ) { "rowWords starts with the name and ends with the unread state" }
  }
}

internal fun titleOf(directory: Directory, rowKey: String): String {
  // Sources are tried in this order; the first non-null title wins, and "A conversation" is the
  // last resort.
  val title = directory.row(rowKey)?.title
    ?: directory.spaces.firstOrNull { it.rowKey == rowKey }?.row?.name
    ?: directory.people.firstOrNull { it.rowKey == rowKey }?.name
    ?: directory.agentRows.firstOrNull { it.rowKey == rowKey }?.handle
    ?: directory.archived.firstOrNull { it.rowKey == rowKey }?.title
    ?: "A conversation"
  check(ContractKind.POSTCONDITION, title.isNotEmpty()) { "titleOf never returns an empty title" }
  return title
}

private fun ChatModel.made(
  kind: SidebarRow.Kind,
  title: String,
  detail: String?,
  rowKey: String?,
  conversationKey: String?,
  showsUnread: Boolean,
  muted: Boolean,
  draft: String? = null,
  archived: DirectoryListedArchive? = null,
  needsHuman: Int = 0,
): SidebarRow {
  val arrangeable = directory?.arranges == true
  val arrangement = directory?.arrangement
  // Outside an arrangeable directory the row key is dropped, so the row cannot be pinned or
  // grouped; a null key also makes it unpinned and ungrouped.
  val pinnableKey = rowKey.takeIf { arrangeable }
  val pinned = pinnableKey != null && arrangement?.pinned?.contains(pinnableKey) == true
  return SidebarRow(
    kind = kind,
    title = title,
    detail = detail,
    rowKey = pinnableKey,
    conversationId = conversationKey?.takeIf { ChatModel.conversationId(it) },
    showsUnread = showsUnread,
    muted = muted,
    draft = draft,
    pinned = pinned,
    groupId = if (pinnableKey != null && !pinned) arrangement?.groupOf(pinnableKey)?.groupId else null,
    archived = archived,
    needsHuman = needsHuman,
    pinnable = arrangeable,
  )
}

/**
 * The Chief row has no row key, so it is never pinned or grouped.
 */
internal fun ChatModel.sidebarRow(chief: ConversationRow): SidebarRow =
  made(
    SidebarRow.Kind.CHIEF,
    title = "Chief",
    detail = "chief",
    rowKey = null,
    conversationKey = chief.id,
    showsUnread = chief.showsUnread,
    muted = directory?.chief?.muted == true,
  )
