/*
 * Builds the chat sidebar's Compose UI: sort and group menus, per-row action menus, the swipe row,
 * the undo and read-error notes, and the sheets for naming groups, arranging the sidebar and
 * choosing a conversation's notifications. Nearly all state lives on a shared ChatModel.
 * Composables read its fields (directory, sidebarSheet, swipeOpen, undoNotice, notice), write to
 * them, or launch suspend calls on chat.scope, so the work keeps running after the menu or sheet
 * that started it goes away. The menus set chat.sidebarSheet, and SidebarSheets switches on that
 * value to show one sheet or none. The discussion helpers copy SpacesModel's notice into the
 * chat's own notice and refresh the model after a change goes through.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectorySectionKey
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.shell.LocalShellAccount
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefButton
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Tokens.Border
import ai.selrira.chief.theme.Tokens.Radius
import ai.selrira.chief.theme.Tokens.Size
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import ai.selrira.chief.client.places.DirectoryGroup
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.draw.rotate
import kotlinx.coroutines.launch
import ai.selrira.chief.guard.Canvas
import ai.selrira.chief.guard.clearAndSetSemantics
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.client.places.ConversationRow
import ai.selrira.chief.client.places.Directory
import ai.selrira.chief.client.places.DirectoryListedArchive
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import kotlinx.coroutines.CoroutineScope
import ai.selrira.chief.guard.AlertDialog
import ai.selrira.chief.guard.CustomAccessibilityAction
import ai.selrira.chief.guard.TextButton
import androidx.compose.ui.semantics.CustomAccessibilityAction as SemanticsAction
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.heading
import ai.selrira.chief.client.places.DirectoryRows
import ai.selrira.chief.guard.KeyboardActions
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.theme.ChiefField
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.ui.text.input.ImeAction
import ai.selrira.chief.client.places.DirectoryBefore
import ai.selrira.chief.client.places.DirectorySort
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.ConversationNotificationMode
import ai.selrira.chief.client.places.NotificationMode
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.guard.LaunchedEffect
import androidx.compose.ui.semantics.selected

/**
 * Public swipe distances in dp. The swipe row in this file sizes its revealed actions with the
 * private ACTION_WIDTH, which has the same 80 dp value as SWIPE_ACTION.
 */
val SWIPE_LOCK = 18.dp
val SWIPE_ACTION = 80.dp

/** Sort menu for a directory section; with [settings] it also offers agent grouping and the app settings entry. */
@Composable
fun SectionSortMenu(chat: ChatModel, section: DirectorySectionKey, settings: Boolean = false) {
    // Keyed on section, so when this composable is reused for a different section the menu starts
    // closed instead of keeping the previous open state.
    var open by remember(section) { mutableStateOf(false) }
    val shellAccount = LocalShellAccount.current
    // Looks up the shell's own Settings entry by title, with or without the ellipsis. The result
    // is null when there is no shell account or no matching item, and the settings variant then
    // leaves that entry out.
    val settingsItem = shellAccount?.items?.firstOrNull { it.title == "Settings" || it.title == "Settings…" }
    Box {
        ChiefButton(
            onClick = { open = true },
            kind = ButtonKind.QUIET,
            enabled = true,
            modifier = Modifier.semantics {
                // The two variants get distinct test tags, so UI tests can reach the settings menu
                // and the plain sort menu separately.
                testTag = if (settings) "places.chat.section-settings-menu" else "places.chat.section-sort-menu"
            },
        ) {
            ButtonText(if (settings) "⚙" else "Sort")
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The callback closes this menu. SortChoices calls it before applying the chosen sort,
            // so a pick does both.
            SortChoices(chat, section) { open = false }
            if (settings) {
                DropdownMenuItem(
                    text = { Text("Group agents apart") },
                    onClick = { open = false; chat.agentsApart = !chat.agentsApart },
                    trailingIcon = { if (chat.agentsApart) Text("✓") },
                )
                // No entry is added when the shell has no Settings item.
                settingsItem?.let { item ->
                    DropdownMenuItem(
                        text = { Text(item.title) },
                        onClick = { open = false; item.perform() },
                    )
                }
            }
        }
    }
}

// Overflow button for the chat list sidebar; only shown when the directory can be arranged.
// Opens a menu with "mark all read", "new group" and "arrange".
@Composable
fun SidebarMenu(chat: ChatModel) {
	// The overflow button is not composed at all unless the directory is loaded and arranges is
	// true. A null directory counts as false here.
	if (chat.directory?.arranges != true) return
	val colors = Chief.colors
	var open by remember { mutableStateOf(false) }
	Box {
		// The outer box gives a TOUCH-sized hit target and carries the "More" label. The 34 dp
		// rounded square inside it is only the visible frame for the icon.
		Box(
			modifier = Modifier
				.size(TOUCH)
				.clickable(role = Role.Button) { open = true }
				.semantics { contentDescription = "More" },
			contentAlignment = Alignment.Center,
		) {
			Box(
				modifier = Modifier
					.size(34.dp)
					.background(colors.surface, RoundedCornerShape(Radius.md))
					.border(Border.hairline, colors.line, RoundedCornerShape(Radius.md)),
				contentAlignment = Alignment.Center,
			) {
				ChiefIconView(ChiefIcon.MORE, tint = colors.text, size = Size.iconSmall)
			}
		}
		DropdownMenu(
			expanded = open,
			onDismissRequest = { open = false },
			modifier = Modifier.background(colors.surface),
		) {
			// Each item closes the menu before acting, so the menu is gone before any sheet it
			// opens appears.
			DropdownMenuItem(
				text = { Text("Mark all read", color = colors.text) },
				onClick = {
					open = false
					chat.markAllRead()
				},
			)
			DropdownMenuItem(
				text = { Text("New group", color = colors.text) },
				onClick = {
					open = false
					chat.sidebarSheet = ChatModel.SidebarSheet.NewGroup()
				},
			)
			DropdownMenuItem(
				text = { Text("Arrange", color = colors.text) },
				onClick = {
					open = false
					chat.sidebarSheet = ChatModel.SidebarSheet.Arrange
				},
			)
		}
	}
}

/**
 * Header row for one sidebar group. A null expanded means the group cannot fold, so it gets no
 * click handler, no chevron and no state in its spoken label. A false expanded means the group is
 * folded, and its FoldedNews is shown beside the name. The ⋯ menu offers sort choices and group
 * edits. Move up is disabled for the first group and Move down for the last. The moves and the
 * delete are launched on chat.scope, so they keep running after the menu closes.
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
    // Keyed on groupId, so a header reused for another group does not inherit an open menu.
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
                        // Passes the current expanded flag straight to setGroupCollapsed. The
                        // direction of the toggle is decided there.
                        Modifier.clickable(role = Role.Button) { chat.setGroupCollapsed(group, expanded) }
                    } else Modifier,
                )
                .semantics(mergeDescendants = true) {
                    // Builds the merged spoken label. A folded group "Work" with news reads "Work,
                    // collapsed, new activity". The same group while open reads "Work, expanded".
                    contentDescription = buildString {
                        append(group.name)
                        if (expanded != null) append(if (expanded) ", expanded" else ", collapsed")
                        if (folded && news.says) append(", new activity")
                    }
                }
                .padding(start = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
        ) {
            Eyebrow(group.name, modifier = Modifier.weight(1f))
            if (folded) FoldedNews(news)
            if (expanded != null) {
                // The chevron turns 90° to point down while the group is open and stays at 0°
                // while it is folded.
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
                // Sort choices for this group are scoped to its own section key, so they do not
                // change the sort of other sections.
                SortChoices(chat, DirectorySectionKey.Group(group.groupId)) { menuOpen = false }
                DropdownMenuItem(
                    text = { Text("Rename group…") },
                    onClick = {
                        menuOpen = false
                        chat.sidebarSheet = ChatModel.SidebarSheet.RenameGroup(group)
                    },
                )
                // Disabled through enabled = !first, because the top group has nowhere to move up
                // to.
                DropdownMenuItem(
                    text = { Text("Move up") },
                    onClick = {
                        menuOpen = false
                        scope.launch { chat.moveGroupUp(group) }
                    },
                    enabled = !first,
                )
                DropdownMenuItem(
                    text = { Text("Move down") },
                    onClick = {
                        menuOpen = false
                        scope.launch { chat.moveGroupDown(group) }
                    },
                    enabled = !last,
                )
                // There is no confirm step: the delete is launched as soon as the item is tapped.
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

/**
 * The row shown when reading the conversation directory failed: the message in
 * ``textSecondary`` plus a Retry. Shows nothing when there is no error.
 */
@Composable
fun DirectoryReadStatus(chat: ChatModel) {
    // Nothing is composed while directoryReadError is null.
    val error = chat.directoryReadError ?: return
    val colors = Chief.colors
    // A transient error reads as "Connecting…". A non-transient error with an empty message falls
    // back to a fixed sentence, so the row never shows blank text.
    val message = if (error.isTransient) "Connecting…" else error.message.ifEmpty { "Conversation list couldn’t refresh." }
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .semantics(mergeDescendants = true) { directoryReadStatusSemantics(this) },
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The message takes all the width the Retry target leaves, through weight(1f).
        ChiefText(message, type = ChiefType.small, color = colors.textSecondary, modifier = Modifier.weight(1f))
        Box(
            modifier =
                Modifier
                    .heightIn(min = TOUCH)
                    .clickable(role = Role.Button) { retryDirectoryRead(chat) }
                    .semantics { retryDirectorySemantics(this) }
                    .padding(horizontal = Space.s2),
            contentAlignment = Alignment.Center,
        ) {
            ChiefText("Retry", type = ChiefType.ui.at(14f), color = colors.accentText)
        }
    }
}

/**
 * Marks after a row's name: a small muted bell for a silenced row and a "Draft" label.
 */
@Composable
fun RowNameMarks(
    muted: Boolean,
    hasDraft: Boolean,
) {
    val colors = Chief.colors
    // A muted row shows a 13 dp bell with a slash drawn over it by a Canvas the same size as the
    // box.
    if (muted) {
        Box(modifier = Modifier.size(13.dp), contentAlignment = Alignment.Center) {
            ChiefIconView(ChiefIcon.BELL, tint = colors.textMuted, size = 13.dp)
            Canvas(Modifier.matchParentSize()) { drawBellMark(colors) }
        }
    }
    // clearAndSetSemantics drops the text's own semantics and sets only the "Draft" description
    // from draftSemantics.
    if (hasDraft) ChiefText("Draft", type = ChiefType.small.at(12f), color = colors.textMuted, maxLines = 1, modifier = Modifier.clearAndSetSemantics { draftSemantics() })
}

/**
 * One labelled line of the arrange panel: a label and a FlowRow of buttons that wrap
 * rather than truncate.
 */
@Composable
fun ArrangeLine(
    label: String,
    strong: Boolean = false,
    indent: Boolean = false,
    buttons: @Composable () -> Unit,
) {
    val colors = Chief.colors
    // The indent of Space.s4 lines a row up under its group header. Strong labels are used for
    // group headers in the arrange sheet.
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = if (indent) Space.s4 else 0.dp, top = Space.s1),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        ChiefText(label, type = if (strong) ChiefType.uiStrong.at(14.5f) else ChiefType.ui.at(14.5f), color = colors.text, maxLines = 2)
        // A FlowRow wraps the buttons onto new lines when they do not fit, so none of them are cut
        // short.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s1), content = { buttons() })
    }
}

/** The slash across a muted row's bell. */
private fun DrawScope.drawBellMark(colors: Palette) {
    // Draws a diagonal slash from 10% to 90% of the canvas, 1.5 dp thick. On the 13 dp bell box it
    // runs from about (1.3, 1.3) to (11.7, 11.7) dp.
    drawLine(colors.textMuted, Offset(size.width * 0.1f, size.height * 0.1f), Offset(size.width * 0.9f, size.height * 0.9f), 1.5.dp.toPx())
}

/** A row's draft mark reads as "Draft". */
private fun SemanticsPropertyReceiver.draftSemantics() {
    contentDescription = "Draft"
}

/**
 * Shows the pending undo notice, or nothing while undoNotice is null. The polite live region lets
 * a screen reader announce the new note without cutting off speech already in progress. Undo
 * passes this exact notice to chat.undo. Dismiss calls chat.dismissUndoNotice.
 */
@Composable
fun UndoNote(chat: ChatModel, modifier: Modifier = Modifier) {
  val notice = chat.undoNotice ?: return
  val color = Chief.colors
  val space = Tokens.Space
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
    // Undo captures the notice read at composition, so it acts on the notice the user is looking
    // at.
    ChiefButton({ chat.undo(notice) }, ButtonKind.SECONDARY, true) {
      ChiefText("Undo", ChiefType.small, Chief.colors.text)
    }
    ChiefButton({ chat.dismissUndoNotice() }, ButtonKind.QUIET, true) {
      ChiefText("Dismiss", ChiefType.small, Chief.colors.text)
    }
  }
}

/**
 * Builds the spoken sentence for a sidebar row: the name, then the optional parts in a fixed
 * order, joined by ", ". A true active adds the word "Draft" after the name. Example: name "Ana",
 * draft "see you", needsHuman 2, hasUnread true, unreadMessages 3, not muted, not active gives
 * "Ana, see you, 2 need your input, 3 new".
 */
internal fun rowWords(
  name: String,
  draft: String?,
  needsHuman: Int,
  hasUnread: Boolean,
  unreadMessages: Int,
  muted: Boolean,
  active: Boolean,
): String {
  // An empty name or a negative count fails the precondition.
  pre(name.isNotEmpty() && needsHuman >= 0 && unreadMessages >= 0) { "rowWords needs a name and non-negative counts" }
  // The order of the cases sets priority. Muted wins over any unread state, so a muted row says
  // "muted" even when it has unread messages. Unread with a zero count says just "new".
  val unread = when {
    muted -> "muted"
    !hasUnread -> null
    unreadMessages > 0 -> "$unreadMessages new"
    else -> "new"
  }
  // listOfNotNull drops every missing part. An empty draft string counts as missing, so it never
  // leaves an empty item between commas.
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

/**
 * Resolves a display title for a row key by trying each directory list in turn. The first non-null
 * value wins, and "A conversation" is the last fallback. The elvis chain only skips nulls, so an
 * empty title found earlier stops the chain and then fails the postcondition.
 */
internal fun titleOf(directory: Directory, rowKey: String): String {
  val title = directory.row(rowKey)?.title
    ?: directory.spaces.firstOrNull { it.rowKey == rowKey }?.row?.name
    ?: directory.people.firstOrNull { it.rowKey == rowKey }?.name
    ?: directory.agentRows.firstOrNull { it.rowKey == rowKey }?.handle
    ?: directory.archived.firstOrNull { it.rowKey == rowKey }?.title
    ?: "A conversation"
  check(ContractKind.POSTCONDITION, title.isNotEmpty()) { "titleOf never returns an empty title" }
  return title
}

/**
 * Builds a SidebarRow from the directory's arrangement. The row keeps its key only while the
 * directory arranges, so every pin or group lookup depends on that. A pinned row gets no groupId,
 * which keeps it out of any group. The conversation id is kept only when ChatModel.conversationId
 * accepts the key.
 */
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
  // With arranging off, pinnableKey is null, so the row is neither pinned nor grouped and offers
  // no Pin action later.
  val pinnableKey = rowKey.takeIf { arrangeable }
  // A row counts as pinned only when it has a key and the arrangement's pinned list contains that
  // key. A null arrangement or a missing key gives false.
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
 * The Chief row is passed a null rowKey, so it is never pinned or grouped. It is muted only when
 * the directory's chief entry says so.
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

/** One item of a sidebar row's menu: a click dismisses the menu through [dismiss], then runs [onClick] in [scope]. */
@Composable
internal fun sidebarRowMenuItem(
    dismiss: () -> Unit,
    scope: CoroutineScope,
    c: Palette,
    words: String,
    destructive: Boolean = false,
    icon: (@Composable () -> Unit)? = null,
    action: suspend () -> Unit,
) {
    // The menu is dismissed first. The suspend action is then launched on the given scope, so it
    // outlives the menu's composition. Destructive items are drawn in the danger colour.
    DropdownMenuItem(
        text = { ChiefText(words, ChiefType.ui, if (destructive) c.danger else c.text) },
        trailingIcon = icon,
        onClick = { dismiss(); scope.launch { action() } },
    )
}

/** The conversation actions for a sidebar row: Pin/Unpin, Mute/Unmute, Notifications… and archive, each
 *  shown only when the row offers it. Each action dismisses this menu first (through [dismiss]), so it
 *  does not linger behind a sheet. */
@Composable
internal fun ConversationActionItems(chat: ChatModel, row: SidebarRow, dismiss: () -> Unit, leave: () -> Unit) {
    val c = Chief.colors
    val scope = chat.scope

    @Composable
    fun item(words: String, action: () -> Unit) {
        DropdownMenuItem(
            text = { ChiefText(words, ChiefType.ui, c.text) },
            onClick = { dismiss(); action() },
        )
    }

    // Pin or Unpin appears only when the row has a key, and made() sets one only while the
    // directory arranges. The launch passes the opposite of the current pinned state.
    row.rowKey?.let { r ->
        val label = if (row.pinned) "Unpin" else "Pin"
        item(label) { scope.launch { chat.setSidebarPinned(r, !row.pinned) } }
    }
    if (row.muteKey != null) {
        item(if (row.muted) "Unmute" else "Mute") {
            scope.launch {
                // checkNotNull re-reads muteKey inside the coroutine. The surrounding if has
                // already checked it, but that check does not carry into the lambda as a smart
                // cast.
                chat.setSidebarMuted(checkNotNull(row.muteKey), !row.muted)
            }
        }
    }
    if (row.offersNotifications) {
        item("Notifications…") {
            // Opening notifications only sets sidebarSheet. SidebarSheets then composes
            // ConversationNotificationsSheet for this conversation id.
            chat.sidebarSheet = ChatModel.SidebarSheet.Notifications(row.conversationId!!)
        }
    }
    if (row.offersArchive) {
        // leave() runs before chat.archive. archive is called directly here rather than launched.
        item(row.archiveWords) { leave(); chat.archive(row) }
    }
}

/** The action menu behind a discussion row's kebab: **Rename** (handed to [rename]) and a second action
 *  that runs on the chat's scope. */
@Composable
internal fun DiscussionRowMenu(
    chat: ChatModel, space: String, discussion: String, title: String,
    menuOpen: Boolean, rename: () -> Unit, dismiss: () -> Unit,
) {
    // The "main" discussion cannot be renamed or deleted through this menu, and the title must be
    // non-empty. The same precondition guards discussionActions, the rename dialog and
    // archiveDiscussion.
    pre(discussion != "main" && title.isNotEmpty()) { "a discussion, named" }
    val c = Chief.colors
    DropdownMenu(
        expanded = menuOpen, onDismissRequest = dismiss,
        modifier = Modifier.background(c.surface),
    ) {
        // Dismiss comes before rename(), so the menu is closed before the caller shows its rename
        // dialog.
        DropdownMenuItem(
            text = { ChiefText("Rename…", ChiefType.ui, c.text) },
            onClick = { dismiss(); rename() },
        )
        // Deleting archives the discussion; its undo notice puts it back.
        DropdownMenuItem(
            text = { ChiefText("Delete discussion", ChiefType.ui, c.danger) },
            onClick = {
                dismiss()
                chat.scope.launch { archiveDiscussion(chat, space, discussion, title) }
            },
        )
    }
}

/** The custom accessibility actions for a discussion: rename and archive. */
fun discussionActions(
  chat: ChatModel,
  space: String,
  discussion: String,
  title: String,
  rename: () -> Unit,
): List<SemanticsAction> {
  // Builds the screen-reader equivalents of the kebab menu's actions under the same precondition.
  pre(discussion != "main" && title.isNotEmpty()) { "a discussion, named" }
  return listOf(
    CustomAccessibilityAction("Rename discussion\u2026") {
      rename()
      // Returning true reports to accessibility services that the action was handled. The archive
      // only starts a coroutine and does not wait for it.
      true
    },
    CustomAccessibilityAction("Archive discussion") {
      chat.scope.launch { archiveDiscussion(chat, space, discussion, title) }
      true
    },
  )
}

/** Rename one discussion. */
@Composable
fun RenameDiscussionDialog(
  chat: ChatModel,
  space: String,
  discussion: String,
  title: String,
  close: () -> Unit,
) {
  pre(discussion != "main" && title.isNotEmpty()) { "a discussion, named" }
  val colors = Chief.colors
  // Starts from the current title and resets when another discussion is shown.
  val nameState = remember(discussion) { mutableStateOf(title) }
  var name by nameState
  AlertDialog(
    onDismissRequest = close,
    containerColor = colors.surface,
    confirmButton = {
      // Closes at once; the rename itself runs on the chat's scope.
      TextButton(
        onClick = {
          val next = name
          close()
          chat.scope.launch { renameDiscussion(chat, space, discussion, next) }
        },
        enabled = name.isNotBlank(),
      ) {
        RenameButtonLabel(colors)
      }
    },
    dismissButton = {
      RenameDiscussionCancelButton(close, colors)
    },
    title = {
      ChiefText("Rename the discussion", ChiefType.subheading, colors.text)
    },
    text = { RenameDiscussionFields(chat, space, colors, nameState) },
  )
}

/**
 * Archive the discussion with no confirm step; the undo notice puts it back.
 */
suspend fun archiveDiscussion(model: ChatModel, space: String, discussion: String, title: String) {
  pre(discussion != "main" && title.isNotEmpty()) { "a discussion, named" }
  // spaces.archive reports success as a Boolean. On false, its notice is moved into the chat's
  // notice, and there is no refresh and no undo notice.
  if (!model.spaces.archive(space, discussion, archived = true)) {
    movedSpacesNotice(model)
    return
  }
  // After a success, any stale spaces notice is cleared before the refresh, so it cannot reach the
  // chat later.
  model.spaces.notice = null
  model.refresh()
  // The undo restores the discussion with archived = false. If that fails, it moves the notice
  // over. It refreshes in both cases.
  model.undoNotice =
    ChatModel.UndoNotice(ChatSidebarWords.discussionArchived(title)) {
      if (model.spaces.archive(space, discussion, archived = false)) model.spaces.notice = null
      else movedSpacesNotice(model)
      model.refresh()
    }
}

/** Rename the discussion, then refresh the chat only when the rename went through. */
suspend fun renameDiscussion(model: ChatModel, space: String, discussion: String, title: String) {
  pre(discussion != "main") { "a discussion" }
  // The rename result is checked only after the notice is moved, so a failure message reaches the
  // chat even when no refresh follows.
  val renamed = model.spaces.rename(space, discussion, title)
  movedSpacesNotice(model)
  if (!renamed) return
  model.refresh()
}

/** Move SpacesModel's pending notice into the notice owned by this chat surface. */
fun movedSpacesNotice(model: ChatModel) {
  // The chat's notice is overwritten only when SpacesModel has one. A null spaces notice leaves
  // the chat's current notice as it is, and the spaces notice is cleared either way.
  model.spaces.notice?.let { model.notice = it }
  model.spaces.notice = null
}

// ─── Custom swipe row ────────────────────────────────────────────────────────

enum class SwipeTone { READ, PIN, AWAY }

/**
 * Width of one revealed swipe action. The reveal distance is this times the number of trailing
 * actions.
 */
private val ACTION_WIDTH = 80.dp

/** One conversation's swipe actions: read or unread on the leading side;
 *  pin or unpin, and archive where the row offers it, on the trailing side. */
@Composable
internal fun SwipeRow(
    chat: ChatModel,
    row: SidebarRow,
    content: @Composable () -> Unit,
) {
    // Mark read takes precedence over mark unread. Both call toggleRead, and a row offering
    // neither has no leading swipe.
    val read =
        when {
            row.offersMarkRead -> SwipeAction("Read", SwipeTone.READ) { chat.toggleRead(row) }
            row.offersMarkUnread -> SwipeAction("Unread", SwipeTone.READ) { chat.toggleRead(row) }
            else -> null
        }
    // Pin is offered only for rows with a key. Archive joins it only where the row offers
    // archiving, so the trailing list holds zero, one or two actions, pin first.
    val pin =
        row.rowKey?.let { key ->
            SwipeAction(if (row.pinned) "Unpin" else "Pin", SwipeTone.PIN) {
                chat.setPinned(key, !row.pinned)
            }
        }
    val archive =
        if (row.offersArchive) {
            SwipeAction("Archive", SwipeTone.AWAY) { chat.archive(row) }
        } else {
            null
        }
    // The key compared against model.swipeOpen falls back from readKey to conversationId to title.
    // Only one key can be open at a time, so rows that share a key open and close together.
    SwipeRow(
        model = chat,
        key = row.readKey ?: row.conversationId ?: row.title,
        boost = read,
        actions = listOfNotNull(pin, archive),
        content = content,
    )
}

@Composable
private fun SwipeRow(
    model: ChatModel,
    key: String,
    boost: SwipeAction?,
    actions: List<SwipeAction>,
    content: @Composable () -> Unit,
) {
    // The local scope drives the offset animations, which belong to this row. The actions
    // themselves run on model.scope.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val widthPx = with(density) { ACTION_WIDTH.toPx() }
    // Horizontal offset of the row's content, in pixels. Negative values slide it left to reveal
    // the trailing actions, and positive values slide it right to reveal the leading boost.
    val offset = remember { Animatable(0f) }
    val open = model.swipeOpen == key
    // When swipeOpen moves to another row or is cleared, this row animates its content back to 0
    // over 210 ms.
    LaunchedEffect(open) {
        if (!open && offset.value != 0f) {
            offset.animateTo(0f, tween(210, easing = FastOutSlowInEasing))
        }
    }
    /** The end of a handled gesture: close the row, then carry out the action. */
    fun done(work: suspend () -> Unit) {
        // Clears swipeOpen only if this row holds it, so it never closes another row's state. Then
        // it animates shut and launches the work on model.scope.
        if (model.swipeOpen == key) model.swipeOpen = null
        scope.launch { offset.animateTo(0f) }
        model.scope.launch { work() }
    }
    // These give the drag callbacks the latest actions without restarting pointerInput on every
    // recomposition.
    val latestBoost by rememberUpdatedState(boost)
    val latestActions by rememberUpdatedState(actions)

    Box(Modifier.fillMaxWidth()) {
        // The action backdrop fills the same box behind the content and is hidden until the
        // content slides away.
        Row(Modifier.matchParentSize()) {
            // Leading: the boost a right swipe triggers.
            if (boost != null) {
                // The revealed action is labelled for screen readers.
                Box(
                    Modifier
                        .size(ACTION_WIDTH)
                        .clickable { done(boost.act) }
                        .semantics(true) { contentDescription = boost.words },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        boost.words,
                        color = color(boost.tone),
                        style = ChiefType.small.at(13f).text,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
            // The spacer pushes the trailing actions to the far edge.
            Spacer(Modifier.weight(1f))
            // Trailing: the row's actions, when there are any to open onto.
            if (actions.isNotEmpty()) {
                Row(
                    Modifier
                        .width(ACTION_WIDTH * actions.size)
                        .clickable {
                            // Tapping the strip outside an action closes the row, using the same
                            // 210 ms animation as the close effect.
                            if (model.swipeOpen == key) model.swipeOpen = null
                            scope.launch { offset.animateTo(0f, tween(210)) }
                        }
                        .semantics(true) { contentDescription = "Close actions" },
                ) {
                    actions.forEach { action ->
                        Box(
                            Modifier
                                .fillMaxHeight()
                                .width(ACTION_WIDTH)
                                // The revealed action is labelled for screen readers.
                                .clickable { done(action.act) }
                                .semantics(true) { contentDescription = action.words },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                action.words,
                                color = color(action.tone),
                                style = ChiefType.small.at(13f).text,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
            }
        }
        // The content layer paints the background colour, so the actions show only where the
        // offset has moved it aside.
        Box(
            Modifier
                .offset { IntOffset(offset.value.roundToInt(), 0) }
                .background(Chief.colors.bg)
                // Keyed on the open state alone, so the gesture restarts when it changes. It reads the
                // latest actions: keyed on them, a recomposition mid-drag (each builds new ones) dropped it.
                .pointerInput(open) {
                    // A fresh tracker is made whenever the pointer block restarts, and it is reset
                    // at every drag start.
                    val velocity = VelocityTracker()
                    detectHorizontalDragGestures(
                        onDragStart = { velocity.resetTracking() },
                        onHorizontalDrag = { change, dx ->
                            velocity.addPosition(change.uptimeMillis, change.position)
                            val next =
                                (offset.value + dx).coerceIn(
                                    -widthPx * latestActions.size - 24f,
                                    if (latestBoost != null) widthPx + 24f else 0f,
                                )
                            change.consume()
                            scope.launch {
                                offset.snapTo(
                                    when {
                                        // A rightward pull toward the boost moves at only 1/2.4 of
                                        // the finger. From 50 with dx 12, next is 62, but 50 +
                                        // 12/2.4 gives 55. Pulling back to the left uses the full
                                        // next, since it is the smaller value.
                                        next > 0f -> minOf(next, offset.value + dx / 2.4f)
                                        // Beyond the full reveal the overshoot is scaled by 1/2.4.
                                        // With widthPx 80 and two actions, a next of -172 becomes
                                        // -160 + (-12/2.4) = -165.
                                        next < -widthPx * latestActions.size -> {
                                            -widthPx * latestActions.size + (next + widthPx * latestActions.size) / 2.4f
                                        }
                                        else -> next
                                    },
                                )
                            }
                        },
                        onDragEnd = {
                            val velocityX = velocity.calculateVelocity().x
                            val dragged = offset.value - (if (open) -widthPx * latestActions.size else 0f)
                            val boostNow = latestBoost
                            if (boostNow != null && (model.swipeOpen == key || model.swipeOpen == null)) {
                                when {
                                    // The boost fires past 45% of an action width (36 px when
                                    // widthPx is 80) or above 700 px/s to the right. Claiming
                                    // swipeOpen first means done() finds this key and clears it.
                                    dragged > widthPx * 0.45f || velocityX > 700f -> {
                                        model.swipeOpen = key
                                        done(boostNow.act)
                                        return@detectHorizontalDragGestures
                                    }
                                }
                            }
                            scope.launch {
                                // A full swipe carries out the first action — never a stray flick.
                                when {
                                    // A long swipe past 1.5 action widths, or a fling faster than
                                    // 1,500 px/s to the left, runs the first trailing action
                                    // directly. That is Pin when the row has a key, otherwise
                                    // Archive.
                                    latestActions.isNotEmpty() && (dragged < -widthPx * 1.5f || velocityX < -1_500f) -> {
                                        done(latestActions.first().act)
                                        return@launch
                                    }
                                    // A shorter leftward drag past 45% of a width, or above 700
                                    // px/s, settles open on the full reveal. Anything less snaps
                                    // shut.
                                    dragged < -widthPx * 0.45f || velocityX < -700f ->
                                        offset.animateTo(-widthPx * latestActions.size, tween(210))
                                    else -> offset.animateTo(0f, tween(210))
                                }
                                // swipeOpen is updated only after the settling animation. It names
                                // this row when the row rests open, which closes any other open
                                // row through that row's effect.
                                model.swipeOpen =
                                    if (offset.value != 0f) {
                                        key
                                    } else {
                                        null
                                    }
                            }
                        },
                        onDragCancel = { scope.launch { offset.animateTo(0f, tween(160)) } },
                    )
                },
        ) {
            content()
        }
    }
}

@Composable
private fun color(tone: SwipeTone): Color =
    when (tone) {
        // Archive uses the secondary text colour, pin uses the accent and read uses the info
        // colour.
        SwipeTone.AWAY -> Chief.colors.textSecondary
        SwipeTone.PIN -> Chief.colors.accent
        SwipeTone.READ -> Chief.colors.info
    }

/** Marks a group header as a heading; the folded news is spoken only while the group is folded. */
internal fun groupHeaderSemantics(
    group: DirectoryGroup,
    news: SectionNews,
    folded: Boolean,
    unread: Boolean?,
    semantics: SemanticsPropertyReceiver,
) {
    // The heading role lets screen-reader users move between group headers.
    semantics.heading()
    // News words and the waiting count are spoken only while the group is folded. An open group
    // passes no note and a count of 0.
    semantics.contentDescription = ChatWaitingWords.heading(
        group.name,
        note = if (folded) news.word else null,
        count = if (folded) news.waiting else 0,
        expandable = unread,
    )
}

/**
 * Both helpers write the state directly through groupHeaderSetState: true for expand, false for
 * collapse.
 */
internal fun groupHeaderExpand(expanded: MutableState<Boolean>) = groupHeaderSetState(expanded, true)

internal fun groupHeaderCollapse(expanded: MutableState<Boolean>) = groupHeaderSetState(expanded, false)

internal fun groupActionsSemantics(group: ai.selrira.chief.client.places.DirectoryGroup, semantics: SemanticsPropertyReceiver) {
    // The spoken label names the group, so each group's actions button is told apart from the
    // others.
    semantics.contentDescription = "Actions for ${group.name}"
}

@Composable
internal fun FoldedNews(news: SectionNews) {
    val C = Chief.colors
    // A news word is shown only when present. The waiting count is shown only when above zero, so
    // an empty SectionNews draws nothing.
    if (news.word != null) {
        ChiefText(news.word, ChiefType.mono.at(11.5f), C.text, maxLines = 1)
    }
    if (news.waiting > 0) {
        // A "· " separator is added only when a word comes before the count. Word "new" with 3
        // waiting shows "new" and then "· 3 waiting".
        ChiefText(
            (if (news.word != null) "\u00b7 " else "") + "${news.waiting} waiting",
            ChiefType.mono.at(11.5f),
            C.textSecondary,
            maxLines = 1,
        )
    }
}

internal fun undoNoteLiveRegion(semantics: SemanticsPropertyReceiver) {
    // The polite mode lets announcements wait for current speech to finish.
    semantics.liveRegion = LiveRegionMode.Polite
}

internal fun undoNoteClear(model: ChatModel) {
    model.undoNotice = null
}

internal fun undoNoteDismiss(model: ChatModel, notice: ChatModel.UndoNotice) {
    // The notice is cleared before the action is launched. The coroutine keeps its own reference
    // to the notice, so clearing the field does not stop it.
    model.undoNotice = null
    model.scope.launch { undoNoteAction(notice) }
}

internal fun directoryReadStatusSemantics(semantics: SemanticsPropertyReceiver) {
}

internal fun retryDirectoryRead(model: ChatModel) {
    // The retry runs on the model's scope, so it continues after the error row leaves the screen.
    model.scope.launch { directoryReadRetry(model) }
}

internal fun retryDirectorySemantics(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Retry refreshing conversations"
}

@Composable
internal fun SidebarSheets(chat: ChatModel) {
    // closeAll returns to no sheet.
    val closeAll: () -> Unit = { chat.sidebarSheet = null }
    // A name sheet opened from the Arrange sheet returns to it when closed. Otherwise the
    // arrangement is closed through the model.
    val onCloseNameSheet = { openedFromArrange: Boolean ->
        if (openedFromArrange) chat.sidebarSheet = ChatModel.SidebarSheet.Arrange else chat.closeArrangement()
    }
    // At most one sheet is shown, chosen by the current value. The null branch keeps the when
    // exhaustive.
    when (val sheet = chat.sidebarSheet) {
        is ChatModel.SidebarSheet.NewGroup -> GroupNameSheet(
            title = "New group",
            actTitle = "Create",
            startingName = "",
            close = closeAll,
            onName = { name -> chat.scope.launch { createGroupFromSheet(chat, name, sheet) } },
        )

        is ChatModel.SidebarSheet.RenameGroup -> GroupNameSheet(
            title = "Rename group",
            actTitle = "Rename",
            startingName = sheet.group.name,
            close = { onCloseNameSheet(sheet.fromArrange) },
            onName = { name -> chat.scope.launch { renameGroupFromSheet(chat, sheet, name) } },
        )

        // Closing Arrange goes through closeArrangement instead of just clearing the sheet.
        ChatModel.SidebarSheet.Arrange -> ArrangeSidebarSheet(chat, close = { chat.closeArrangement() })
        is ChatModel.SidebarSheet.Notifications -> ConversationNotificationsSheet(chat, sheet.conversationId, closeAll)

        null -> Unit
    }
}

internal fun groupHeaderSetState(expanded: MutableState<Boolean>, open: Boolean) {
    // Writing the value recomposes everything that reads this state.
    expanded.value = open
}

/** The new-group sheet's Create: the group is made, holding the row it was opened for. */
internal suspend fun createGroupFromSheet(chat: ChatModel, name: String, sheet: ChatModel.SidebarSheet) =
    chat.createGroup(name, (sheet as ChatModel.SidebarSheet.NewGroup).placing)

/** The rename sheet's Rename. */
internal suspend fun renameGroupFromSheet(chat: ChatModel, sheet: ChatModel.SidebarSheet, name: String) =
    chat.renameGroup((sheet as ChatModel.SidebarSheet.RenameGroup).group.groupId, name)

// Sheet for naming a group: saving closes the sheet and hands back the trimmed name.
@Composable
fun GroupNameSheet(
    title: String,
    actTitle: String,
    startingName: String,
    close: () -> Unit,
    onName: (String) -> Unit,
) {
    // Both the title and the action label must be non-empty.
    pre(title.isNotEmpty() && actTitle.isNotEmpty()) { "a sheet says what it does" }
    val colors = Chief.colors
    // Not keyed on startingName, so a new starting name does not replace text already being edited
    // while this composable stays in place.
    var name by remember { mutableStateOf(startingName) }
    val trimmed = name.trim()
    // DirectoryRows.groupName decides validity from the untrimmed text. The save itself hands over
    // the trimmed text.
    val fits = DirectoryRows.groupName(name)
    // The save is rebuilt whenever its inputs change. It does nothing unless the name fits, so the
    // keyboard's Done key cannot get past a disabled Create button.
    val save = remember(fits, close, onName, trimmed) {
        {
            if (fits) {
                // The sheet is closed before onName, so the name reaches the caller after the
                // sheet is dismissed.
                close()
                onName(trimmed)
            }
        }
    }

    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.bg,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .imePadding()
                .padding(horizontal = Tokens.Space.s6)
                .padding(bottom = Tokens.Space.s6),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        ) {
            ChiefText(
                title,
                ChiefType.title,
                color = colors.text,
                modifier = Modifier.semantics { heading() },
            )
            ChiefText("Name", ChiefType.uiStrong.at(14f), color = colors.text)
            ChiefField(
                value = name,
                onValueChange = { name = it.take(80) },
                placeholder = "Name",
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { save() }),
                label = "Name",
            )
            // A 45-character name shows this note. Whether the Create button stays enabled is
            // decided by fits.
            if (trimmed.length > 40) {
                ChiefText(
                    "A group's name has at most 40 characters.",
                    ChiefType.small,
                    color = colors.danger,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                verticalAlignment = Alignment.Top,
            ) {
                ChiefButton(onClick = { save() }, enabled = fits) {
                    ChiefText(actTitle, ChiefType.uiStrong, color = Chief.colors.text)
                }
                ChiefButton(
                    onClick = close,
                    kind = ButtonKind.QUIET,
                ) {
                    ChiefText("Cancel", ChiefType.uiStrong, color = Chief.colors.text)
                }
            }
        }
    }
}

// Arrange mode for one sidebar section: the section's sort menu, then every
// placeable row as a draggable line with its own buttons.
@Composable
fun ArrangeSection(
    model: ChatModel,
    directory: Directory,
    section: DirectorySectionKey,
    extra: @Composable (String) -> Unit = {},
) {
    // The section's sort menu comes first. Only rows DirectoryRows.placeable accepts are listed
    // for arranging.
    SectionSortMenu(model, section)
    val rows = model.sectionRows(section).filter { DirectoryRows.placeable(it) }
    rows.forEachIndexed { index, entry ->
        SidebarDragRow(model, entry, section, DirectoryBefore.Before(entry)) {
            ArrangeLine(
                titleOf(directory, entry),
                indent = section.groupId != null,
            ) {
                // The buttons get the row's index and the full filtered list, so they can tell
                // whether the row is at either end of its section.
                ArrangeSectionItemButtons(index, model, entry, section, rows, extra)
            }
        }
    }
}

@Composable
fun SortChoices(chat: ChatModel, section: DirectorySectionKey, onPicked: () -> Unit) {
    // Three fixed choices. A check mark follows the one sortOf reports for this section.
    listOf(
        DirectorySort.RECENT to "Recent",
        DirectorySort.AZ to "A\u2013Z",
        DirectorySort.MANUAL to "Manual",
    ).forEach { (value, label) ->
        DropdownMenuItem(
            text = { ButtonText(label) },
            onClick = { onPicked(); chat.sort(section, value) },
            // Check mark next to the currently active sort.
            trailingIcon = {
                if (chat.sortOf(section) == value) ButtonText("\u2713")
            },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ArrangeSidebarSheet(chat: ChatModel, close: () -> Unit) {
  val colors = Chief.colors
  // Runs a sheet action on the chat model's scope.
  fun run(act: suspend () -> Unit) {
    chat.scope.launch { act() }
  }
  ModalBottomSheet(
    close,
    rememberModalBottomSheetState(skipPartiallyExpanded = true),
    containerColor = colors.bg
  ) {
    Column(
      Modifier
        .fillMaxWidth()
        .verticalScroll(rememberScrollState())
        .padding(horizontal = Tokens.Space.s5)
        .padding(bottom = Tokens.Space.s6),
      verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
      horizontalAlignment = Alignment.Start
    ) {
      ChiefText("Arrange sidebar", ChiefType.title, colors.text, Modifier.semantics { heading() })
      // A pending chat notice is shown with Try again, which clears it and reloads the directory.
      chat.notice?.let { error ->
        ChatNote(error, NoteTone.WARN, "Try again", { chat.notice = null; run { chat.reloadDirectory() } })
      }
      val directory = chat.directory
      // Until the directory loads, the sheet shows only progress and no Done button.
      if (directory == null) {
        ChatProgress("Reading your sidebar…", Modifier.padding(vertical = Tokens.Space.s3))
      } else {
        // The arrangement is drawn from layoutQueue.shown, not from the directory.
        val shown = chat.layoutQueue.shown
        // Drop target at the end of the pins.
        SidebarDragRow(chat, null, DirectorySectionKey.Pinned, DirectoryBefore.End) {}
        if (shown.pinned.isEmpty()) {
          ChiefText(
            "Nothing pinned. Pin a conversation from its menu.",
            ChiefType.small,
            colors.textSecondary
          )
        }
        shown.pinned.forEachIndexed { index, pinnedItem ->
          SidebarDragRow(
            chat,
            pinnedItem,
            DirectorySectionKey.Pinned,
            DirectoryBefore.Before(pinnedItem)
          ) {
            PinnedArrangeLine(directory, pinnedItem, index, chat, shown)
          }
        }
        Eyebrow("Groups", Modifier.padding(top = Tokens.Space.s4))
        if (shown.groups.isEmpty()) ChiefText("No groups yet.", ChiefType.small, colors.textSecondary)
        shown.groups.forEachIndexed { at, group ->
          // The group header with its actions, then its members.
          ArrangeLine(group.name, true) { ArrangeSidebarSheetButtons(at, chat, group, shown) }
          ArrangeSection(
            chat,
            directory,
            DirectorySectionKey.Group(group.groupId)
          ) {
            // Each member row of a group gets a remove button through the section's extra slot,
            // keyed by the row's key.
            ArrangeSidebarSheetRemoveButton(chat, it)
          }
        }
        Eyebrow("Spaces", Modifier.padding(top = Tokens.Space.s4))
        ArrangeSection(chat, directory, DirectorySectionKey.Spaces)
        // People and agents get separate sections only when the model keeps them apart.
        if (chat.agentsApart) {
          Eyebrow("People")
          ArrangeSection(
            chat,
            directory,
            DirectorySectionKey.People
          )
          Eyebrow("Agents")
          ArrangeSection(
            chat,
            directory,
            DirectorySectionKey.Agents
          )
        } else {
          Eyebrow("People & agents")
          ArrangeSection(
            chat,
            directory,
            DirectorySectionKey.PeopleAndAgents
          )
        }
        Row(Modifier.padding(top = Tokens.Space.s4)) {
          ChiefButton(close, ButtonKind.PRIMARY, true) {
            ChiefText("Done", ChiefType.small, Chief.colors.text)
          }
        }
      }
    }
  }
}

/** Runs one of the Arrange sheet's actions on the chat's scope, past the sheet's own life. */
internal fun arrangeSidebarSheetRun(chat: ChatModel, act: suspend () -> Unit) {
    // Same job as the sheet's local run, available outside it.
    chat.scope.launch { act() }
}

// A secondary button that shows a label and reports an empty label through a precondition.
@Composable
fun ArrangeButton(words: String, enabled: Boolean = true, onClick: () -> Unit) {
    val hasText = words.isNotEmpty()
    // An empty label fails the precondition. The button is drawn anyway.
    pre(hasText) { "a button says what it does" }
    ChiefButton(
        onClick = onClick,
        kind = ButtonKind.SECONDARY,
        fullWidth = true,
        enabled = enabled,
    ) {
        ButtonText(words)
    }
}

// Sheet for choosing how notifications are handled in one conversation.
@Composable
fun ConversationNotificationsSheet(chat: ChatModel, conversationId: String, close: () -> Unit) {
    // The conversation id must be non-empty.
    pre(conversationId.isNotEmpty()) { "conversationId must not be empty" }
    val colors = Chief.colors
    // All sheet state is keyed on the conversation id, so switching conversations starts from a
    // fresh load with no stale mode or error.
    var mode by remember(conversationId) { mutableStateOf<ConversationNotificationMode?>(null) }
    var failure by remember(conversationId) { mutableStateOf<String?>(null) }
    var saving by remember(conversationId) { mutableStateOf(false) }
    // Try again increments attempt. Because attempt is a key of the effect, this relaunches the
    // load.
    var attempt by remember(conversationId) { mutableStateOf(0) }
    LaunchedEffect(conversationId, attempt) {
        try {
            try {
                // A ChiefError sets a failure note and leaves mode as it was, so an already loaded
                // choice stays on screen under the note.
                mode = chat.conversationMode(conversationId)
                failure = null
            } catch (e: ChiefError) {
                failure = "The change wasn't saved. Refresh to get the current preference."
            }
        } catch (e: Throwable) {
            // Failures the boundary reports get a generic note before propagating.
            if (Boundary.fails(e)) {
                try {
                    failure = ChiefError.wentWrong().message
                } catch (inner: Throwable) {
                    if (!Boundary.contains(inner)) throw inner
                }
            }
            throw e
        }
    }
    ModalBottomSheet(
        onDismissRequest = close,
        rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.bg,
    ) {
        Column(
            Modifier.fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Tokens.Space.s6)
                .padding(bottom = Tokens.Space.s6),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
        ) {
            ChiefText("Conversation notifications", ChiefType.heading, colors.text, Modifier.semantics { heading() })
            // The mode is read once into a local, so each option compares against the same loaded
            // value.
            val loaded = mode
            if (loaded != null) {
                Column {
                    ChiefText(
                        "Notify me in this conversation",
                        ChiefType.ui,
                        colors.textSecondary,
                        Modifier.padding(bottom = Tokens.Space.s2),
                    )
                    listOf(
                        NotificationMode.DEFAULT to "Use account preference",
                        NotificationMode.MENTIONS to "Mentions and replies to me",
                        NotificationMode.MUTE to "Mute",
                    ).forEach { (candidate, label) ->
                        val selected = loaded.mode == candidate
                        // Options are disabled while a save is in progress. Tapping the option
                        // already selected does nothing.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = TOUCH)
                                .clickable(
                                    enabled = !saving,
                                    role = Role.RadioButton,
                                    onClick = {
                                        if (!selected) {
                                            saving = true
                                            chat.scope.launch {
                                                // The save runs on chat.scope and reports back
                                                // through the three setters, which write this
                                                // sheet's mode, failure and saving state.
                                                saveConversationNotificationMode(
                                                    chat,
                                                    loaded,
                                                    candidate,
                                                    { mode = it },
                                                    { failure = it },
                                                    { saving = it },
                                                )
                                            }
                                        }
                                    },
                                )
                                .semantics { this.selected = selected },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            ChiefText(label, ChiefType.ui, colors.text, Modifier.weight(1f))
                            if (selected) {
                                ChiefIconView(ChiefIcon.CHECK, colors.accent, Tokens.Size.icon)
                            }
                        }
                    }
                }
                ChiefText(
                    "Muting keeps unread messages in Chief and excludes this " +
                        "conversation from the app badge. It does not change anyone’s agent settings.",
                    ChiefType.small,
                    colors.textSecondary,
                )
            } else if (failure == null) {
                ChatProgress("Loading notification settings…")
            }
            failure?.let { ChatNote(it, NoteTone.WARN) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                ChiefButton({ attempt += 1 }, ButtonKind.QUIET, true) {
                    ChiefText("Try again", ChiefType.ui, Chief.colors.text)
                }
                Box(Modifier.weight(1f))
                ChiefButton(close, ButtonKind.PRIMARY, true) {
                    ChiefText("Done", ChiefType.ui, Chief.colors.text)
                }
            }
        }
    }
}
