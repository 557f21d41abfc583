/*
 * Builds the conversation list screen. ChatListPage owns the screen-level flags: the New chooser,
 * the message-someone and tell-Chief screens, and the discussion being renamed. It passes newOpen
 * and discussingIn as MutableState into ChatListPageContent, which sits inside a pull-to-refresh
 * box. Rows deep in the list set those states, and the page then composes the matching sheet or
 * dialog over the list. Every section heading goes through ListHeader, whose open flag has three
 * states. Conversation rows go through ContactRow. It adds swipes, a long-press menu and
 * drag-to-arrange only when LocalChangeFeed supplies a model. Waiting rows run server actions
 * through ChatModel.act and open any page it returns. The guest, invitation, archived and earlier
 * rows each carry their own menus, confirmations and busy flags.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.DirectoryArchived
import ai.selrira.chief.client.places.DirectoryArrange
import ai.selrira.chief.client.places.DirectoryBefore
import ai.selrira.chief.client.places.DirectoryCap
import ai.selrira.chief.client.places.DirectoryEarlier
import ai.selrira.chief.client.places.DirectoryGroup
import ai.selrira.chief.client.places.DirectoryGuest
import ai.selrira.chief.client.places.DirectoryPerson
import ai.selrira.chief.client.places.DirectorySectionKey
import ai.selrira.chief.client.places.DirectorySpace
import ai.selrira.chief.client.places.RowOrg
import ai.selrira.chief.client.places.SameDomainSection
import ai.selrira.chief.client.places.SpaceInvitation
import ai.selrira.chief.client.places.SpaceTagChip
import ai.selrira.chief.shell.LocalAskChief
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.shell.LocalOrgChoice
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.PersonAvatar
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

/** Room the undo snackbar leaves for the held-allow bar under it. */
internal val HELD_SNACKBAR_CLEARANCE = 64.dp

/** What a header's "+" asks for: the whole New chooser, or a new space. */
enum class Kind { Button, Space }

/** The discussion whose name is being changed from the list. */
data class DiscussionSpace(val space: String, val discussion: String, val title: String)

/** The conversation list: the sectioned roster in a pull-to-refresh box, and the New screens. */
@Composable
fun ChatListPage(chat: ChatModel) {
    val colors = Chief.colors
    /**
     * Kept as a MutableState rather than a delegate so ChatListPageContent can both read it and
     * set it.
     */
    val newOpen = remember { mutableStateOf(false) }
    var someoneOpen by remember { mutableStateOf(false) }
    var tellOpen by remember { mutableStateOf(false) }
    /**
     * Set by a discussion's menu or accessibility action under a space row. Cleared when the
     * rename dialog closes.
     */
    val discussingIn = remember { mutableStateOf<DiscussionSpace?>(null) }
    val openPlace = LocalOpenPlace.current
    val askChief = LocalAskChief.current
    val scope = rememberCoroutineScope()
    var refreshing by remember { mutableStateOf(false) }
    /**
     * The spaces model opens its New flow before the app switches to Spaces, so the Spaces place
     * finds that flow already open.
     */
    val newSpace = {
        chat.spaces.openNew(fromChat = true)
        openPlace(Place.SPACES)
    }
    /**
     * Maps each New chooser choice to its screen or action. CHIEF runs on the model's scope, which
     * isn't tied to this page's composition, unlike the remembered scope.
     */
    val pick: (NewWords.Id) -> Unit = { id ->
        when (id) {
            NewWords.Id.SOMEONE -> someoneOpen = true
            NewWords.Id.SETUP -> tellOpen = true
            NewWords.Id.SPACE -> newSpace()
            NewWords.Id.CHIEF -> chat.scope.launch { chat.newChat() }
            NewWords.Id.AGENT -> chat.onLink?.invoke("chief://agents/add")
        }
    }
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            refreshing = true
            scope.launch {
                try {
                    // Builds the refresh task from the model and runs it with this launch's
                    // coroutine scope. The finally block clears the spinner even if the task
                    // throws.
                    pullRefreshTask(chat)(this)
                } finally {
                    refreshing = false
                }
            }
        },
    ) {
        ChatListPageContent(
            chat, newOpen, colors,
            chooseNew = { kind -> if (kind == Kind.Space) newSpace() else newOpen.value = true },
            orgChoice = LocalOrgChoice.current,
            openPlace = openPlace,
            discussingIn = discussingIn,
        )
    }
    /**
     * The sheet is given the id of the space open in the spaces model, or null when none is open.
     */
    if (newOpen.value) NewSheet(chat.spaces.open?.space, { newOpen.value = false }, pick)
    if (someoneOpen) MessageSomeoneScreen(chat) { someoneOpen = false }
    if (tellOpen) {
        // The typed words go to askChiefAndOpen on the model's scope, so the request keeps running
        // after this screen closes.
        TellChiefScreen({ words -> chat.scope.launch { askChiefAndOpen(askChief, words, chat, openPlace) } }) { tellOpen = false }
    }
    /**
     * The rename dialog shows while a discussion is set, and clears it on dismiss.
     */
    discussingIn.value?.let { d ->
        RenameDiscussionDialog(chat, d.space, d.discussion, d.title) { discussingIn.value = null }
    }
}

/** The find field over the list: it narrows every section and offers a message search. */
@Composable
fun FindField(chat: ChatModel) {
    ChiefField(
        value = chat.query,
        onValueChange = { chat.query = it.take(200) },
        placeholder = "Find",
        modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Find conversations" },
    )
}

// -- headers ---------------------------------------------------------------------------------------

/** One section heading: its label, its news while folded, an optional "+", and the fold chevron. */
@Composable
private fun ListHeader(
    label: String,
    open: Boolean?,
    toggle: () -> Unit,
    news: SectionNews = SectionNews.None,
    sting: (() -> Unit)? = null,
) {
    val c = Chief.colors
    // The open flag has three states. null means the section can't fold: no click, no chevron, no
    // folded news. false means folded: news and count are shown and spoken. true means expanded.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = TOUCH)
            .clickable(role = Role.Button, enabled = open != null, onClick = toggle)
            .semantics(mergeDescendants = true) {
                heading()
                // The news word and waiting count go into the spoken heading only while the
                // section is folded. Otherwise the count is 0 and the note is null.
                contentDescription = ChatWaitingWords.heading(
                    label,
                    note = if (open == false) news.word else null,
                    count = if (open == false) news.waiting else 0,
                    expandable = open,
                )
            }
            .padding(start = Tokens.Space.s4, end = Tokens.Space.s3, top = Tokens.Space.s2),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Eyebrow(label, Modifier.weight(1f))
        if (open == false) FoldedNews(news)
        // The "+" is its own touch target with its own click and label, separate from the fold
        // toggle on the row.
        sting?.let {
            Box(
                Modifier.size(TOUCH).clickable(role = Role.Button, onClick = it).semantics { contentDescription = "New in $label" },
                contentAlignment = Alignment.Center,
            ) { ChiefIconView(ChiefIcon.PLUS, c.textMuted, Tokens.Size.iconSmall) }
        }
        if (open != null) {
            // The chevron points right when folded and turns 90 degrees when open.
            ChiefIconView(ChiefIcon.CHEVRON, c.textMuted, 12.dp, modifier = Modifier.rotate(if (open) 90f else 0f))
        }
    }
}

@Composable
internal fun WaitingHeader(waiting: ChatWaitingShown, open: Boolean?, onToggle: () -> Unit) {
    // With 3 waiting, the label reads "Waiting on you · 3". With 0 waiting, it reads just "Waiting
    // on you".
    val label = if (waiting.count > 0) "Waiting on you \u00b7 ${waiting.count}" else "Waiting on you"
    // News here carries only the count, with no note word.
    ListHeader(label, open, onToggle, SectionNews(null, waiting.count))
}

@Composable
internal fun PinnedHeader(open: Boolean?, onToggle: () -> Unit, news: List<FoldNews>) =
    ListHeader("Pinned", open, onToggle, SectionNews.of(news))

@Composable
internal fun SpacesHeader(open: Boolean?, toggle: () -> Unit, news: List<FoldNews>, chooseNew: (Kind) -> Unit) =
    ListHeader("Spaces", open, toggle, SectionNews.of(news)) { chooseNew(Kind.Space) }

@Composable
internal fun DirectorySectionHeader(
    section: DirectorySectionKey,
    label: String,
    folded: Boolean?,
    toggle: () -> Unit,
    news: List<FoldNews>,
    onSting: () -> Unit,
) = ListHeader(label, folded, toggle, SectionNews.of(news), onSting.takeIf { section != DirectorySectionKey.Pinned })

@Composable
internal fun GuestsHeader(guestsCount: Int, guestsOpen: Boolean?, toggle: () -> Unit) =
    ListHeader("Guests \u00b7 $guestsCount", guestsOpen, toggle)

@Composable
internal fun ArchivedHeader(count: Int, open: Boolean, toggle: () -> Unit) =
    ListHeader("Archived \u00b7 $count", open, toggle)

@Composable
internal fun OrgHeader(org: RowOrg) {
    Eyebrow(org.name, Modifier.padding(start = Tokens.Space.s5, top = Tokens.Space.s2))
}

@Composable
internal fun SameDomainHeader(listed: SameDomainSection.Listed) = GroupLabel("People at ${listed.domain}")

/**
 * Shows the same "People at" label as a listed domain, but for a domain not yet confirmed.
 */
@Composable
internal fun UnprovedDomainNote(unproved: SameDomainSection.Unproved) = GroupLabel("People at ${unproved.domain}")

// -- rows ------------------------------------------------------------------------------------------

/** A plain tappable list line: an icon, words, and an optional count. */
@Composable
private fun ListLine(icon: ChiefIcon, words: String, secondary: String? = null, onClick: () -> Unit) {
    val c = Chief.colors
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = TOUCH)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = Tokens.Space.s4, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChiefIconView(icon, c.textSecondary, Tokens.Size.iconSmall)
        ChiefText(words, ChiefType.ui.at(14f), c.textSecondary, Modifier.weight(1f), maxLines = 1)
        // The trailing count appears only when one is given.
        secondary?.let { ChiefText(it, ChiefType.small, c.textMuted, maxLines = 1) }
    }
}

/**
 * One conversation in a section: its face, its name with its marks and news, a long press for its
 * menu, swipes for read, pin and archive, and drag to rearrange where the sidebar can be arranged.
 */
@Composable
internal fun ContactRow(
    row: ChatModel.Placed,
    failed: Boolean,
    onClick: () -> Unit,
    onMark: (ChatModel.Placed) -> Unit,
    peer: DirectoryPerson? = null,
    news: Boolean = false,
    group: DirectoryGroup? = null,
    label: String? = null,
    discussingIn: MutableState<DiscussionSpace?>? = null,
) {
    // Without a change feed, the row is only its face: no menu, swipes or drag. It returns early,
    // so a space's discussions aren't listed either.
    val chat = LocalChangeFeed.current
    if (chat == null) {
        RowFace(row, failed, onClick, null, peer, news, label)
        return
    }
    // Keyed on the row's key so an open menu doesn't carry over to another row reusing this slot.
    var menu by remember(row.key) { mutableStateOf(false) }
    val side = row.row
    // Group rows belong to their group's section. Otherwise pinned rows go to Pinned and the rest
    // to DirectoryArrange.homeOf, which may give null and so rule out dragging.
    val section = group?.let { DirectorySectionKey.Group(it.groupId) }
        ?: if (side.pinned) DirectorySectionKey.Pinned else DirectoryArrange.homeOf(row.key, chat.agentsApart)
    // The face is a composable lambda so it can be wrapped in a drag row or composed bare without
    // repeating it.
    val face = @Composable {
        Box {
            SwipeRow(chat, side) {
                // Long press and the accessibility actions from sidebarActions open the same menu.
                RowFace(row, failed, onClick, { menu = true }, peer, news, label, sidebarActions(chat, side) { menu = true })
            }
            SidebarRowMenu(
                chat, side, menu,
                newDiscussion = (row as? ChatModel.Placed.Space)?.let { s -> { chat.openSpace(s.space.id) } },
                dismiss = { menu = false },
            )
        }
    }
    // Drag is offered only when the row has a section, is placeable, and the directory allows
    // arranging. The drop target is the spot just before this row's own key.
    if (section != null && side.placeable && chat.directory?.arranges == true) {
        SidebarDragRow(chat, row.key, section, DirectoryBefore.Before(row.key)) { face() }
    } else {
        face()
    }
    // A space's discussions follow it, each with its own menu.
    if (row is ChatModel.Placed.Space && discussingIn != null) SpaceParts(row.space, chat, discussingIn)
}

/** What a row shows: face, name, marks, label, news or failure. */
@Composable
private fun RowFace(
    row: ChatModel.Placed,
    failed: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
    peer: DirectoryPerson?,
    news: Boolean,
    label: String?,
    actions: List<androidx.compose.ui.semantics.CustomAccessibilityAction> = emptyList(),
) {
    val c = Chief.colors
    val side = row.row
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = TOUCH)
            .combinedClickable(role = Role.Button, onLongClickLabel = "Conversation actions", onLongClick = onLongClick, onClick = onClick)
            .semantics {
                // The description is built from the sidebar row's title, draft, needs-human,
                // unread and muted state; the other two arguments are fixed.
                contentDescription = rowWords(side.title, side.draft, side.needsHuman, side.showsUnread, 0, side.muted, false)
                customActions = actions
            }
            .padding(horizontal = Tokens.Space.s4, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
            // The first match wins: the Chief row gets its halo mark even if a peer is given, then
            // a peer avatar, then agent and space icons, then a plain chat icon.
            when {
                row is ChatModel.Placed.Chief -> ai.selrira.chief.theme.HaloMark(18.dp)
                peer != null -> PersonAvatar(peer.name, peer.picture, size = 22.dp)
                row is ChatModel.Placed.Agent -> ChiefIconView(ChiefIcon.AGENT, c.textSecondary, Tokens.Size.iconSmall)
                row is ChatModel.Placed.Space -> ChiefIconView(ChiefIcon.SPACE, c.textSecondary, Tokens.Size.iconSmall)
                else -> ChiefIconView(ChiefIcon.CHAT, c.textSecondary, Tokens.Size.iconSmall)
            }
        }
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            ChiefText(
                side.title,
                if (side.showsUnread) ChiefType.uiStrong.at(14.5f) else ChiefType.ui.at(14.5f),
                c.text,
                Modifier.weight(1f, fill = false),
                maxLines = 1,
            )
            RowNameMarks(side.muted, side.draft != null)
            label?.let { ChiefText(it, ChiefType.small, c.textMuted, maxLines = 1) }
        }
        when {
            failed -> ChiefIconView(ChiefIcon.ALERT, c.warning, Tokens.Size.iconSmall)
            side.waiting > 0 -> ChiefText("${side.waiting} waiting", ChiefType.small, c.textSecondary, maxLines = 1)
            news || side.showsUnread -> Box(Modifier.size(8.dp).background(c.accent, RoundedCornerShape(4.dp)))
        }
    }
}

/** Chief's own row, at the head of its section. */
@Composable
internal fun ChiefRow(row: ChatModel.Placed, failed: Boolean, onClick: () -> Unit, onMark: (ChatModel.Placed) -> Unit) =
    ContactRow(row, failed, onClick, onMark)

/** The key a party row keeps in the list, however it is folded. */
internal fun partyKey(row: ChatModel.Placed): Any = "p-${row.key}"

/** A space in the spaces section, with its discussions. */
@Composable
internal fun SpaceRow(row: DirectorySpace, chat: ChatModel, discussingIn: MutableState<DiscussionSpace?>) {
    // Wraps the directory space with its sidebar row so it gets the full ContactRow behaviour.
    // Passing discussingIn lists its discussions beneath it.
    ContactRow(
        row = ChatModel.Placed.Space(row, chat.sidebarRow(row)),
        failed = false,
        onClick = { chat.openSpace(row.id) },
        onMark = { chat.mark(it) },
        news = chat.foldNews(row).isNews,
        discussingIn = discussingIn,
    )
}

/** The named discussions of a space, each opening in the space, with a menu to rename or archive. */
@Composable
private fun SpaceParts(space: DirectorySpace, chat: ChatModel, discussingIn: MutableState<DiscussionSpace?>) {
    val c = Chief.colors
    // The "main" discussion gets no line of its own; every other part of the space gets one.
    space.parts.filter { it.discussionId != "main" }.forEach { part ->
        var menu by remember(part.discussionId) { mutableStateOf(false) }
        Box {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = TOUCH)
                    .combinedClickable(
                        role = Role.Button,
                        onLongClick = { menu = true },
                        onClick = { chat.openSpace(space.id, part.discussionId) },
                    )
                    .semantics {
                        // The rename action and the menu's rename both set discussingIn, which
                        // ChatListPage turns into the rename dialog.
                        customActions = discussionActions(chat, space.id, part.discussionId, part.title) {
                            discussingIn.value = DiscussionSpace(space.id, part.discussionId, part.title)
                        }
                    }
                    .padding(start = Tokens.Space.s8, end = Tokens.Space.s4, top = 4.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ChiefText("# " + part.title, ChiefType.ui.at(13.5f), c.textSecondary, Modifier.weight(1f), maxLines = 1)
            }
            DiscussionRowMenu(
                chat, space.id, part.discussionId, part.title, menu,
                rename = { discussingIn.value = DiscussionSpace(space.id, part.discussionId, part.title) },
                dismiss = { menu = false },
            )
        }
    }
}

@Composable
internal fun SpaceTagChips(chat: ChatModel, tags: List<SpaceTagChip>) {
    val c = Chief.colors
    FlowRow(
        Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.s4),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
    ) {
        tags.forEach { chip ->
            val chosen = chat.spaceTag == chip.tag
            Box(
                Modifier
                    .heightIn(min = 32.dp)
                    .background(if (chosen) c.accentSoft else c.surface, RoundedCornerShape(Tokens.Radius.md))
                    .clickable(role = Role.Button) { chat.scope.launch { chat.spaces.chooseTag(if (chosen) null else chip.tag) } }
                    .padding(horizontal = Tokens.Space.s2, vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) { ChiefText(chip.tag, ChiefType.small, if (chosen) c.accentText else c.textSecondary, maxLines = 1) }
        }
    }
}

@Composable
internal fun FilteredEmpty(spaceTag: String?, colors: Palette) {
    // The wording depends on whether a tag filter is on or the find query alone matched nothing.
    ChiefText(
        if (spaceTag != null) "No space carries this tag." else "No spaces match.",
        ChiefType.small, colors.textSecondary,
        Modifier.padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s2),
    )
}

@Composable
internal fun MoreToggle(quietCount: Int, open: Boolean, toggle: () -> Unit, namePlural: String = "spaces") {
    // With 4 quiet spaces, a closed toggle reads "4 more spaces" and an open one reads "Fewer
    // spaces". The plural is lowercased either way.
    ListLine(ChiefIcon.MORE, if (open) "Fewer ${namePlural.lowercase()}" else "$quietCount more ${namePlural.lowercase()}", onClick = toggle)
}

@Composable
internal fun SpacesAllRow(chat: ChatModel, openPlace: (Place) -> Unit) {
    // The count of space summaries appears only when there is at least one.
    ListLine(ChiefIcon.SPACE, "All spaces", chat.spaces.summaries.size.takeIf { it > 0 }?.toString()) { openPlace(Place.SPACES) }
}

// -- waiting ---------------------------------------------------------------------------------------

/** Stands in for the Waiting rows until the server can say what waits. */
@Composable
internal fun BucketPrimer(chat: ChatModel) {
    // A directory read error replaces the progress line with a message, so the primer doesn't spin
    // forever.
    if (chat.directoryReadError != null) {
        ChiefText(
            "What's waiting on you can't be read right now.",
            ChiefType.small, Chief.colors.textSecondary,
            Modifier.padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s2),
        )
    } else {
        ChatProgress("Finding what's waiting\u2026", Modifier.padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s2))
    }
}

/** One place where something waits: what is asked, where, and the actions the server offers. */
@Composable
internal fun WaitingRow(chat: ChatModel, row: ChatWaitingShown.Row, open: () -> Unit) {
    val c = Chief.colors
    val place = row.place
    val uri = LocalUriHandler.current
    var menu by remember(place.key) { mutableStateOf(false) }
    // Null when the place has no item, in which case the swipes and menu get no server actions.
    val actions = place.item?.actions
    // act returns a page to open, or null when there is none; null ends the action there. If the
    // phone can't open the page, a notice says so instead of crashing.
    val run: (ai.selrira.chief.client.places.WaitingAction) -> Unit = { action ->
        chat.scope.launch {
            val url = chat.act(place, action) ?: return@launch
            try {
                uri.openUri(url)
            } catch (absent: IllegalArgumentException) {
                chat.setNotice("This phone has no browser to open that page.")
            }
        }
    }
    // Allow actions take the read tone, and every other action takes the away tone.
    val swipes = WaitingActs.swipes(actions).map { (action, act) ->
        SwipeAction(WaitingActs.swipeWords(action, act), if (act == WaitingAct.ALLOW) SwipeTone.READ else SwipeTone.AWAY) { run(action) }
    }
    // A reduced row carries its own count; other rows use the place's count.
    val count = when (row) {
        is ChatWaitingShown.Row.Reduced -> row.count
        else -> place.count
    }
    Box {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = TOUCH)
                .combinedClickable(role = Role.Button, onLongClick = { menu = true }, onClick = open)
                .semantics(mergeDescendants = true) {
                    // A missing ask is dropped from the spoken line rather than read as "null".
                    contentDescription = listOfNotNull(place.ask, place.where, "$count waiting").joinToString(", ")
                }
                .padding(horizontal = Tokens.Space.s4, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChiefIconView(ChiefIcon.WAITING, c.textSecondary, Tokens.Size.iconSmall)
            Column(Modifier.weight(1f)) {
                // With an ask, the ask is the title and the place sits under it. Without one, the
                // place alone is the title.
                ChiefText(place.ask ?: place.where, ChiefType.ui.at(14f), c.text, maxLines = 1)
                if (place.ask != null) ChiefText(place.where, ChiefType.small, c.textMuted, maxLines = 1)
            }
            // A held row says "Allowed" instead of a count. Other rows show the count only when it
            // is above 1.
            when (row) {
                is ChatWaitingShown.Row.Held -> ChiefText("Allowed", ChiefType.small, c.textSecondary, maxLines = 1)
                else -> if (count > 1) ChiefText("$count", ChiefType.small, c.textSecondary, maxLines = 1)
            }
            // The first swipe action is also a quiet button, for people who don't swipe.
            swipes.firstOrNull()?.let { first ->
                ChiefButton({ chat.scope.launch { first.act() } }, ButtonKind.QUIET, compact = true) { ButtonText(first.words) }
            }
        }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }, modifier = Modifier.background(c.surface)) {
            // Items come from WaitingActs.menu with 0 as its second argument. A Rule item draws a
            // 1 dp divider line.
            WaitingActs.menu(actions, 0).forEach { item ->
                when (item) {
                    is WaitingActs.Item.Act -> DropdownMenuItem(
                        text = { ChiefText(item.action.label, ChiefType.ui, c.text) },
                        onClick = { menu = false; run(item.action) },
                    )
                    WaitingActs.Item.Open -> DropdownMenuItem(
                        text = { ChiefText("Open", ChiefType.ui, c.text) },
                        onClick = { menu = false; open() },
                    )
                    WaitingActs.Item.Rule -> Box(Modifier.fillMaxWidth().heightIn(min = 1.dp).background(c.line))
                }
            }
        }
    }
}

/** The line under the Waiting rows when more waits than is shown. */
@Composable
internal fun WaitingAllNote(waiting: ChatWaitingShown) {
    val openPlace = LocalOpenPlace.current
    // With 12 waiting and 5 rows shown, this reads "7 more waiting". When truncated is set, no
    // number is given.
    val more = waiting.count - waiting.rows.size
    ListLine(ChiefIcon.WAITING, if (waiting.truncated) "More waiting \u00b7 Open Waiting" else "$more more waiting \u00b7 Open Waiting") {
        openPlace(Place.WAITING)
    }
}

// -- same domain -----------------------------------------------------------------------------------

@Composable
internal fun SameDomainRow(person: ai.selrira.chief.client.places.SameDomainPerson, chat: ChatModel, listed: SameDomainSection.Listed) {
    // Opens the conversation with this person on the model's scope, passing the section's domain.
    SameDomainRow(person) { chat.scope.launch { chat.openSameDomain(person, listed.domain) } }
}

@Composable
internal fun SameDomainMore(listed: SameDomainSection.Listed, chat: ChatModel) {
    SameDomainLink("All people at ${listed.domain}") { chat.sameDomainSheet = ChatSameDomainSheet.Everyone }
}

@Composable
internal fun ProveDomainRow(chat: ChatModel) {
    // Opens the same Everyone sheet as the "All people" link.
    SameDomainLink("Confirm your email to find people here") { chat.sameDomainSheet = ChatSameDomainSheet.Everyone }
}

/** The tail of the people sections: inviting someone new. */
@Composable
internal fun Tail(chat: ChatModel) {
    SameDomainLink("Invite people", ChiefIcon.PLUS) {
        // Sets the first-session sheet to invitations; the first-session code shows it.
        chat.firstSession.sheet = ai.selrira.chief.places.firstsession.FirstSessionSheet.INVITE
    }
}

// -- guests, invitations, the empty list -----------------------------------------------------------

/** A guest brought into one of the person's spaces through a cap; the menu ends their access. */
@Composable
internal fun GuestUserRow(guest: DirectoryGuest, cap: DirectoryCap, chat: ChatModel) {
    val c = Chief.colors
    // The menu and the confirmation are keyed on the guest's space, so they reset when the slot
    // shows another guest.
    var menu by remember(guest.spaceId) { mutableStateOf(false) }
    var confirming by remember(guest.spaceId) { mutableStateOf(false) }
    val side = chat.sidebarRow(guest)
    // The row key wins, then the archive key. With neither, no archive problem is looked up and no
    // retry is possible.
    val key = side.rowKey ?: side.archiveKey
    val issue = key?.let { chat.layoutQueue.guestArchiveIssue(it) }
    Box {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = TOUCH)
                .combinedClickable(role = Role.Button, onLongClick = { menu = true }, onClick = { chat.openSpace(guest.spaceId) })
                .semantics {
                    // A live guest is read with the cap's title. An ended guest is read as "access
                    // ended".
                    contentDescription = if (guest.live) "${guest.name}, guest of ${cap.title}" else "${guest.name}, guest, access ended"
                    customActions = sidebarActions(chat, side) { menu = true }
                }
                .padding(horizontal = Tokens.Space.s4, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PersonAvatar(guest.name, null, size = 22.dp)
            Column(Modifier.weight(1f)) {
                ChiefText(guest.name, if (guest.unread > 0) ChiefType.uiStrong.at(14.5f) else ChiefType.ui.at(14.5f), c.text, maxLines = 1)
                ChiefText(if (guest.live) "Guest \u00b7 ${cap.title}" else "Access ended", ChiefType.small, c.textMuted, maxLines = 1)
            }
            if (guest.waiting > 0) ChiefText("${guest.waiting} waiting", ChiefType.small, c.textSecondary, maxLines = 1)
        }
        // End access is offered only for a live guest. It opens a confirmation rather than ending
        // access at once.
        SidebarRowMenu(chat, side, menu, endAccess = { confirming = true }.takeIf { guest.live }, dismiss = { menu = false })
    }
    issue?.let { problem ->
        ChatNote(
            problem.words, NoteTone.WARN,
            if (problem.retry) "Retry" else null,
            if (problem.retry && key != null) ({ chat.layoutQueue.retryGuestArchive(key) }) else null,
            Modifier.padding(horizontal = Tokens.Space.s4),
        )
    }
    if (confirming) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { confirming = false },
            containerColor = c.surface,
            title = { ChiefText("End access for ${guest.name}?", ChiefType.title, c.text) },
            text = { ChiefText("${guest.name} can no longer talk with you through ${cap.title}.", ChiefType.small, c.textSecondary) },
            confirmButton = {
                ChiefButton({ confirming = false; chat.scope.launch { chat.endGuestAccess(guest) } }, ButtonKind.SECONDARY) {
                    ChiefText("End access", ChiefType.ui, c.danger)
                }
            },
            dismissButton = { ChiefButton({ confirming = false }, ButtonKind.QUIET) { ButtonText("Cancel") } },
        )
    }
}

/** A label over a group of rows. */
@Composable
internal fun GroupLabel(words: String) {
    Eyebrow(words, Modifier.padding(start = Tokens.Space.s4, top = Tokens.Space.s3))
}

/** An invitation to a space: who sent it, and Join or Decline. */
@Composable
internal fun InvitationRow(row: SpaceInvitation, chat: ChatModel) {
    val c = Chief.colors
    // One flag covers both buttons, so neither can be pressed while a join or decline is running.
    // finally clears it even when the call fails.
    var working by remember(row.id) { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.s4, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        ChiefText(row.spaceName, ChiefType.uiStrong.at(14.5f), c.text, maxLines = 1)
        (row.invitedBy ?: row.from)?.let { ChiefText("From $it", ChiefType.small, c.textMuted, maxLines = 1) }
        row.about?.let { ChiefText(it, ChiefType.small, c.textSecondary, maxLines = 2) }
        Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            ChiefButton({ working = true; chat.scope.launch { try { chat.join(row) } finally { working = false } } }, ButtonKind.PRIMARY, compact = true, enabled = !working) {
                ButtonText("Join")
            }
            ChiefButton({ working = true; chat.scope.launch { try { chat.decline(row) } finally { working = false } } }, ButtonKind.QUIET, compact = true, enabled = !working) {
                ButtonText("Decline")
            }
        }
    }
}

/** Shown when nothing is listed at all: how to start. */
@Composable
internal fun EmptyDirectoryCallout(chat: ChatModel, colors: Palette) {
    Column(
        Modifier.fillMaxWidth().padding(Tokens.Space.s4)
            .background(colors.surface, RoundedCornerShape(Tokens.Radius.md))
            .padding(Tokens.Space.s4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        ChiefText("No conversations yet", ChiefType.uiStrong, colors.text)
        ChiefText("Start one with Chief, a person or an agent with the + above.", ChiefType.small, colors.textSecondary)
        // Starts a Chief conversation the same way the New chooser's Chief choice does, with the
        // same button title.
        ChiefButton({ chat.scope.launch { chat.newChat() } }, ButtonKind.SECONDARY, compact = true) { ButtonText(NewWords.title(NewWords.Id.CHIEF)) }
    }
}

// -- archived and earlier --------------------------------------------------------------------------

/** An archived row; Restore brings it back to its section. */
@Composable
internal fun ArchivedAgentRow(row: DirectoryArchived, chat: ChatModel) {
    val c = Chief.colors
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = TOUCH)
            .clickable(role = Role.Button) {
                // An archived row opens its space first. Otherwise it opens the agent
                // conversation, then the plain conversation. With none of these, the tap does
                // nothing.
                val space = row.spaceId
                val conversation = row.agentConversationId ?: row.conversationId
                when {
                    space != null -> chat.openSpace(space)
                    conversation != null -> chat.open(conversation)
                }
            }
            .padding(horizontal = Tokens.Space.s4, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChiefIconView(ChiefIcon.FOLDER, c.textMuted, Tokens.Size.iconSmall)
        Column(Modifier.weight(1f)) {
            ChiefText(row.title, ChiefType.ui.at(14f), c.textSecondary, maxLines = 1)
            row.sub?.let { ChiefText(it, ChiefType.small, c.textMuted, maxLines = 1) }
        }
        // Restore is offered only for rows with a row key.
        if (row.rowKey != null) {
            ChiefButton({ chat.restore(row) }, ButtonKind.QUIET, compact = true) { ButtonText("Restore") }
        }
    }
}

/** A conversation from before, opened as it was kept. */
@Composable
internal fun EarlierRow(group: DirectoryEarlier, chat: ChatModel) {
    val c = Chief.colors
    // The conversation now open is shaded so it stands out among earlier ones.
    val current = chat.earlierCurrent(group)
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = TOUCH)
            .then(if (current) Modifier.background(c.subtle, RoundedCornerShape(Tokens.Radius.md)) else Modifier)
            .clickable(role = Role.Button) { chat.open(group.conversationId) }
            .padding(horizontal = Tokens.Space.s4, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (group.picture != null) PersonAvatar(group.title, group.picture, size = 22.dp)
        else ChiefIconView(ChiefIcon.CHAT, c.textMuted, Tokens.Size.iconSmall)
        Column(Modifier.weight(1f)) {
            ChiefText(group.title, ChiefType.ui.at(14f), c.textSecondary, maxLines = 1)
            // With sub "3 people" and ended set, the line reads "3 people · Ended". With neither,
            // the second line is left out.
            val sub = listOfNotNull(group.sub, "Ended".takeIf { group.ended }).joinToString(" \u00b7 ")
            if (sub.isNotEmpty()) ChiefText(sub, ChiefType.small, c.textMuted, maxLines = 1)
        }
    }
}

/** The one line under a guest's name: access ended, what waits, the last words, or when they last spoke. */
fun guestLine(guest: DirectoryGuest): String = when {
    // The checks run in order: ended access first, then waiting, then a non-blank preview, then
    // the last time. For a live guest with 0 waiting, a blank preview and lastAt set, the line is
    // "Last " plus the friendly time.
    !guest.live -> "Access ended"
    guest.waiting > 0 -> "${guest.waiting} waiting"
    !guest.preview.isNullOrBlank() -> guest.preview
    guest.lastAt != null -> "Last ${ChatTimes.friendly(guest.lastAt)}"
    else -> "Guest"
}
