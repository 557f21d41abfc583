/*
 * Builds the manage page for one space, the sheets it opens, and the helpers that turn space data
 * into row captions. SpaceManageView loads the space's data whenever the space or the project
 * epoch changes. It then shows either the main manage page or one of three security pages, tracked
 * in local state. On the main page, Header and Cards draw the content, and a ManageSheet value
 * decides which sheet Sheet draws over it. The cards read SpacesModel maps keyed by space id, such
 * as details, people, shareLinks, requests, logs and memories, and build CardRow lists that Card
 * filters through the undo holds. Actions either launch work on the model's scope or pass through
 * holds.hold so they can be undone, and most buttons are disabled while model.acting is true.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.CountBadge
import ai.selrira.chief.theme.CountTone
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ai.selrira.chief.places.chat.ChatTimes
import ai.selrira.chief.places.collaboration.LocalOpenWorkBoard
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Tokens.Size
import ai.selrira.chief.theme.Tokens.Space
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefButton
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import ai.selrira.chief.client.places.SpaceDraft
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.theme.ChiefField
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ai.selrira.chief.client.places.FilingIds
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.UndoSnackbar
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import ai.selrira.chief.client.places.SpaceDetail
import ai.selrira.chief.shell.LocalAskChief
import ai.selrira.chief.theme.ChiefStatus
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.PageRow
import androidx.compose.ui.platform.LocalContext
import ai.selrira.chief.client.places.SpaceShareLink
import ai.selrira.chief.places.caps.QRTile
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.places.chat.ChatListeningModeSheet
import ai.selrira.chief.places.chat.rememberChatListening
import ai.selrira.chief.shell.LocalOpenAccess
import androidx.compose.ui.platform.LocalUriHandler
import ai.selrira.chief.theme.Tokens.Border
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.MutableIntState
import ai.selrira.chief.guard.KeyboardActions
import ai.selrira.chief.theme.PersonAvatar
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import ai.selrira.chief.client.places.SpaceCap
import ai.selrira.chief.client.places.SpaceDiscussion
import ai.selrira.chief.client.places.SpaceLogLine
import ai.selrira.chief.client.places.SpaceMember
import ai.selrira.chief.client.places.SpacePeople
import ai.selrira.chief.client.places.SpaceStreamEvent
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.Glyph
import kotlin.text.Regex
import ai.selrira.chief.client.places.SpaceDecision
import ai.selrira.chief.client.places.SpaceOffer
import ai.selrira.chief.client.places.SpaceProposal
import ai.selrira.chief.client.places.SpaceRequest
import ai.selrira.chief.theme.ChiefSheet
import ai.selrira.chief.theme.ManageLink
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.RowFix
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import kotlinx.coroutines.launch
import ai.selrira.chief.places.filing.SpaceFilingState
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Star
import ai.selrira.chief.R
import ai.selrira.chief.client.places.SpaceShelf
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.ManageSwitch
import androidx.compose.foundation.Image
import androidx.compose.ui.res.painterResource
import ai.selrira.chief.places.chat.ChatShareMemory
import ai.selrira.chief.places.chat.ChatShareMemorySheet
import ai.selrira.chief.theme.SheetPrimary
import ai.selrira.chief.shell.BoardScope
import ai.selrira.chief.client.places.Contact
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import ai.selrira.chief.theme.CardEmptyLine
import androidx.compose.material.icons.outlined.Extension
import ai.selrira.chief.client.places.SpaceBuiltCap

// Share-link lifetimes in seconds; 0 means the link never expires.
internal val lasting: List<Pair<String, Int>> = listOf(
    "Until you revoke it" to 0,
    "7 days" to 7 * 86_400,
    "24 hours" to 86_400,
    "1 hour" to 3_600,
)

/**
 * One tappable row for a space discussion. A tap first calls model.openSpace with the space and
 * discussion ids, then switches to the conversations place, so the discussion is chosen before the
 * place changes. The whole row gets a single description from discussionRowSemantics, so a screen
 * reader hears the pending count, the title and the subtitle as one item. The title and subtitle
 * are each clipped to one line, and the waiting badge appears only for a positive count.
 */
@Composable
internal fun DiscussionRow(
    model: ChatModel,
    spaceId: String,
    discussionId: String,
    title: String,
    subtitle: String,
    count: Int,
) {
    val colors = Chief.colors
    val openPlace = LocalOpenPlace.current
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Tokens.Size.target)
            .clickable(role = Role.Button) { model.openSpace(spaceId, discussionId); openPlace(Place.CONVERSATIONS) }
            .semantics {
                // The description is built from the same count, title and subtitle that the row
                // draws, so the spoken text matches what is on screen.
                contentDescription = discussionRowSemantics(count, title, subtitle)
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    ) {
        // The `#` channel mark.
        Box(Modifier.width(20.dp), contentAlignment = Alignment.TopStart) {
            ChiefText("#", ChiefType.ui.at(16f), colors.textMuted)
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            ChiefText(
                title,
                ChiefType.uiStrong.at(14.5f),
                colors.text,
                maxLines = 1,
            )
            ChiefText(
                subtitle,
                ChiefType.small.at(13f),
                colors.textSecondary,
                maxLines = 1,
            )
        }
        // A count of zero or less shows no badge. discussionRowSemantics also drops its pending
        // phrase for such counts, so the badge and the description agree.
        if (count > 0) {
            CountBadge(count, CountTone.WAITING, true)
        }
    }
}

/**
 * Builds the spoken text for a discussion row. With count 1, title "Launch" and subtitle
 * "yesterday", it returns "1 pending approval. Discussion Launch. Last active: yesterday." With
 * count 3, the first part becomes "3 pending approvals. ". With count 0, the text starts straight
 * at "Discussion Launch.".
 */
private fun discussionRowSemantics(count: Int, title: String, subtitle: String): String {
    val pending =
        if (count > 0) "$count pending approval${if (count == 1) "" else "s"}. " else ""
    return "${pending}Discussion $title. Last active: $subtitle."
}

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
    // This is null until the space's discussions have been read. Until then the open list below is
    // empty, and the main row falls back to the space row's counts.
    val discussions = spaces.discussions[spaceId]

    // Prefer the loaded discussions' tally, else the space row's count.
    val waiting = discussions?.mainChat?.waiting ?: spaces.row(spaceId)?.mainChat?.waiting ?: 0
    // The last-message suffix is added only when the loaded discussions carry a main-chat time. It
    // starts with a middle dot so it can follow "Everyone" directly.
    val lastLine = discussions?.mainLastAt?.let { " \u00b7 last message " + ChatTimes.friendly(it) } ?: ""
    // A waiting question replaces the time suffix. With waiting 2, the line reads "Everyone · a
    // question waiting for you" and the row's badge shows 2. With waiting 0, it reads "Everyone"
    // plus any last-message suffix.
    val mainLine = if (waiting > 0) "Everyone \u00b7 a question waiting for you" else "Everyone" + lastLine

    // The main chat is passed to DiscussionRow with the fixed id "main". That string is what
    // openSpace receives as the discussion id when the row is tapped.
    DiscussionRow(model, spaceId, "main", "Main chat", mainLine, waiting)

    // Open discussions are listed in the order the model holds them. Each row's subtitle comes
    // from discussionLine and its badge from that discussion's own waiting count.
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

    // Shared actions as label, icon and click triples. "Shared projects" calls
    // onSharedProjects(true) and leaves this sheet's close to the caller. "Work board" closes the
    // sheet first and then opens the board scoped to this space.
    val actions = listOf(
        Triple("Shared projects", ChiefIcon.FOLDER, { onSharedProjects(true) }),
        Triple("Work board", ChiefIcon.CHECKS, {
            onClose()
            openWorkBoard(BoardScope.Space(spaceId))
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
            Box(Modifier.width(20.dp)) {
                ChiefIconView(icon, c.textMuted, Size.iconSmall)
            }
            ChiefText(label, ChiefType.uiStrong.at(14.5f), c.text, maxLines = 1)
        }
    }

    // The new-discussion row calls onClose before onNewDiscussion. In Sheet, close clears the
    // chosen sheet and newDiscussion sets SpaceManageView's newTalk flag, so the new-discussion
    // sheet appears without the discussions sheet still open.
    Row(
        modifier = Modifier.fillMaxWidth()
            .heightIn(min = Size.target)
            .clickable(role = Role.Button) {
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

/** Back button + identity block.
 *  The back button is an icon-only tap in the shared header. */
@Composable
fun Header(
    model: ChatModel,
    spaceId: String,
    tab: Boolean,
    onBack: () -> Unit,
) {
    val colors = Chief.colors
    val spaces = model.spaces
    val openPlace = LocalOpenPlace.current
    // detail is null while the space is still loading. In that case only the back button and the
    // space name show, with no member line and no conversation button.
    val detail = spaces.details[spaceId]
    Row(
        modifier =
            Modifier.fillMaxWidth().padding(
                start = Tokens.Space.s1,
                end = Tokens.Space.s4,
                top = Tokens.Space.s2,
                bottom = Tokens.Space.s3,
            ),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier =
                Modifier.size(Tokens.Size.target)
                    .clickable(role = Role.Button, onClick = onBack)
                    .semantics { contentDescription = "Back to Places" },
            contentAlignment = Alignment.Center,
        ) {
            ChiefIconView(ChiefIcon.BACK, colors.textSecondary)
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The name comes from spaces.name rather than from detail, so it can show before the
            // detail has loaded.
            ChiefText(
                text = spaces.name(spaceId),
                style = ChiefType.heading.at(22f),
                color = colors.text,
                modifier = Modifier.semantics { heading() },
                maxLines = 1,
            )
            if (detail != null) {
                // who lists the members' first names and adds the primary agent count when the
                // people data has loaded.
                ChiefText(
                    text = who(detail, spaces.people[spaceId]),
                    style = ChiefType.small,
                    color = colors.textSecondary,
                    maxLines = 1,
                )
            }
            // The conversation button is offered only to someone inside the space, which
            // detail.inSpace tells. Overseers who are not in the space don't get it.
            if (detail != null && detail.inSpace) {
                Box(modifier = Modifier.padding(top = Tokens.Space.s2)) {
                    // manageReturn is set when management was opened from a chat. In that case the
                    // button returns to the chat; otherwise it opens the space's conversation.
                    val caption = if (spaces.manageReturn != null) "Back to conversation" else "Open conversation"
                    // The click remembers this space as lastSpace and clears manage and tool,
                    // which closes the manage view. It then routes by manageReturn: a Chat value
                    // reopens that chat, and null appends a system line naming the space and
                    // switches to conversations. manageReturn is cleared last, after the when has
                    // read it.
                    ChiefButton(
                        onClick = {
                            spaces.lastSpace = spaceId to spaces.name(spaceId)
                            spaces.manage = null
                            spaces.tool = null
                            // If management was opened from a conversation, return to that conversation.
                            when (val back = spaces.manageReturn) {
                                is SpacesModel.ManageReturn.Chat -> model.openChat(back.id)
                                null -> {
                                    model.appendSystem("SUMMON: ${spaces.name(spaceId)}")
                                    openPlace(Place.CONVERSATIONS)
                                }
                            }
                            spaces.manageReturn = null
                        },
                        kind = if (tab) ButtonKind.SECONDARY else ButtonKind.PRIMARY,
                        enabled = true,
                        modifier = Modifier.semantics { contentDescription = caption },
                    ) {
                        ChiefIconView(ChiefIcon.CHAT, LocalContentColor.current, Tokens.Size.iconSmall)
                        ButtonText(caption)
                    }
                }
            }
        }
    }
    // Hairline divider under the header.
    Box(modifier = Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(colors.line))
}

/** Labels a drafted space change, picks how long it lasts, and proposes or approves it. */
@Composable
fun SpaceDraftForm(model: SpacesModel, name: String, draft: SpaceDraft, admin: Boolean) {
  val m = Chief.colors
  // All three pieces of form state are keyed on draft.id. A different draft therefore starts with
  // an empty label, a lifetime of 0 and the menu closed.
  var label by remember(draft.id) { mutableStateOf("") }
  // Seconds of lifetime. It starts at 0, which is the "Until you revoke it" entry, and is only
  // ever set from a value in lasting.
  var lasts by remember(draft.id) { mutableIntStateOf(0) }
  var choosing by remember(draft.id) { mutableStateOf(false) }
  Column(
    modifier = Modifier.fillMaxWidth()
      .background(m.subtle, RoundedCornerShape(Tokens.Radius.md)).padding(Tokens.Space.s3),
    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
  ) {
    // The second part reads "version N" once the draft's status is "approved" and "draft N"
    // otherwise, with N taken from draft.version.
    SpaceTwoTone(
      draft.title,
      " · " + (if (draft.status == "approved") "version" else "draft") + " ${draft.version}",
      ChiefType.uiStrong.at(14.5f),
    )
    ChiefField(
      value = label,
      onValueChange = { label = it },
      placeholder = "Label, such as For customers",
      modifier = Modifier.fillMaxWidth(),
      style = ChiefType.body.at(14.5f),
    )
    // How long the change lasts, picked from a dropdown.
    Box {
      Row(
        modifier = Modifier.heightIn(min = Tokens.Size.target)
          .clickable(role = Role.Button) { choosing = true },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        ChiefText("Lasts", ChiefType.ui.at(14f), m.textSecondary)
        // This finds the lasting entry whose seconds equal lasts. lasts only ever holds 0 or a
        // value picked from the dropdown, so a match always exists.
        ChiefText(lasting.first { it.second == lasts }.first, ChiefType.ui.at(14f), m.text)
      }
      DropdownMenu(
        expanded = choosing,
        onDismissRequest = { choosing = false },
        modifier = Modifier.background(m.surface),
      ) {
        // Each entry closes the menu and stores its seconds. For example, choosing "24 hours" sets
        // lasts to 86_400.
        lasting.forEach { (n, s) ->
          DropdownMenuItem(
            text = { ChiefText(n, ChiefType.ui.at(14f), m.text) },
            onClick = { choosing = false; lasts = s },
          )
        }
      }
    }
    ChiefText(
      "No longer than the caps it calls.",
      ChiefType.small.at(12.5f), m.textMuted,
    )
    // One button; the verb depends on whether you are an admin.
    ChiefButton(
      onClick = {
        model.scope.launch { spaceDraftMakeCap(model, draft, name, label.trim(), lasts.takeIf { it > 0 }) }
      },
      kind = ButtonKind.PRIMARY,
      enabled = !model.acting,
    ) {
      ChiefIconView(
        ChiefIcon.CHECK, LocalContentColor.current,
        Tokens.Size.iconSmall,
      )
      ButtonText(if (admin) "Approve and make it" else "Propose it")
    }
  }
}

/**
 * Entry point of the manage surface for one space. It keeps which page is up, which sheet is open,
 * whether a new-discussion sheet is showing, and the draft focus that the security pages share.
 * Loading runs in a LaunchedEffect keyed on the space and the project epoch. The MANAGE page draws
 * Header, then the cards or a load note, then the chosen sheet over them.
 */
@Composable
fun SpaceManageView(chat: ChatModel, space: String, back: () -> Unit) {
    val c = Chief.colors
    val spaces = chat.spaces
    val openPlace = LocalOpenPlace.current
    // Unlike sheet, page and draftFocus, this flag is not keyed on space.
    var newTalk by remember { mutableStateOf(false) }
    var sheet by remember(space) { mutableStateOf<ManageSheet?>(null) }
    // MANAGE is the main page; the security pages replace the whole surface, and back
    // from them returns within the space rather than out of it.
    var page by remember(space) { mutableStateOf(ManagePage.MANAGE) }
    // The draft focus lives here, above the security pages: the security screen reads
    // and writes it, and the draft screen clears it.
    var draftFocus by remember(space) { mutableStateOf("") }
    // Reading projectEpoch here and keying the effect on it means a bump of the epoch reloads
    // everything below for the same space.
    val epoch = spaces.projectEpoch
    LaunchedEffect(space, epoch) {
        // The space's detail loads first; the reads below follow it.
        spaces.loadSpace(space)
        // The filing loads only when the space has a filing id and its detail is marked inSpace.
        FilingIds.space(space)?.let { filingId ->
            if (spaces.details[space]?.inSpace == true) spaces.filing.loadSpace(filingId)
        }
        // Live caps, memory and the share link are read after the space detail, in this order,
        // within the same coroutine.
        spaces.loadLiveCaps()
        spaces.loadMemory(space)
        // Whether the space already has a share link.
        spaces.loadShareLink(space)
    }
    // page decides the whole surface. The security pages replace the manage page entirely, so no
    // sheet or new-discussion sheet is drawn while one of them is up.
    when (page) {
        ManagePage.SECURITY -> {
            // System back from the security page returns to MANAGE rather than leaving the space.
            BackHandler { page = ManagePage.MANAGE }
            // In order, the lambdas read and set the draft focus, go back to MANAGE, open the
            // settings page, open the draft page, and finally return to MANAGE with the Projects
            // sheet already open.
            SpaceSecurityScreen(
                spaces,
                space,
                draftFocus,
                { draftFocus = it },
                { page = ManagePage.MANAGE },
                { page = ManagePage.SECURITY_SETTINGS },
                { page = ManagePage.SECURITY_DRAFT },
                { page = ManagePage.MANAGE; sheet = ManageSheet.Projects },
            )
        }
        ManagePage.SECURITY_SETTINGS -> {
            BackHandler { page = ManagePage.SECURITY }
            SpaceSettingsScreen(
                model = spaces,
                space = space,
                back = { page = ManagePage.SECURITY },
            )
        }
        ManagePage.SECURITY_DRAFT -> {
            // System back from the draft page goes to SECURITY, while the draft screen's own first
            // callback goes straight to MANAGE. Its second callback clears draftFocus, and its
            // third opens the settings page.
            BackHandler { page = ManagePage.SECURITY }
            SpaceSecurityDraftScreen(
                spaces,
                space,
                { page = ManagePage.MANAGE },
                { draftFocus = "" },
                { page = ManagePage.SECURITY_SETTINGS },
            )
        }
        ManagePage.MANAGE -> {
            val detail = spaces.details[space]
            Box(
                Modifier
                    .fillMaxSize()
                    .background(c.bg),
                contentAlignment = Alignment.TopStart,
            ) {
                Column(
                    Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .imePadding(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // This is false while the detail is missing, so Header then draws its button
                    // as primary.
                    val waits = detail != null && waitsOnYou(spaces, space, detail)
                    Header(chat, space, waits, back)
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(
                                start = Tokens.Space.s4,
                                top = Tokens.Space.s5,
                                end = Tokens.Space.s4,
                                bottom = Tokens.Space.s9,
                            ),
                        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s5),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        val manageState = spaces.manageState
                        // A loaded detail always wins, even if a later reload has failed. The
                        // failure note shows only when there is no detail and manageState is
                        // Failed. Any other state shows progress.
                        when {
                            detail != null -> Cards(
                                chat,
                                space,
                                detail,
                                { sheet = it },
                                { page = ManagePage.SECURITY },
                            )
                            manageState is SpacesModel.LoadState.Failed -> ChatNote(
                                "This space can't load right now. ${manageState.words}",
                                NoteTone.WARN,
                                "Try again",
                                { spaces.reloadSpace(space) },
                            )
                            else -> ChatProgress("Reading the space…")
                        }
                    }
                }
                // The snackbar sits in the outer Box, so it overlays the bottom of the scrolling
                // content and shows the model's pending holds.
                UndoSnackbar(spaces.holds, Modifier.align(Alignment.BottomCenter))
            }
            // A chosen sheet is drawn only once the detail exists. If the detail is null, the
            // sheet value stays in state but nothing is shown for it.
            detail?.let { d ->
                sheet?.let { s ->
                    Sheet(
                        chat,
                        space,
                        d,
                        s,
                        { newTalk = true },
                        { sheet = it },
                        { sheet = null },
                    )
                }
            }
            // The new-discussion sheet is independent of the sheet value. Its opened callback
            // switches to conversations, and done resets newTalk.
            if (newTalk) {
                NewDiscussionSheet(
                    chat = chat,
                    space = space,
                    opened = { openPlace(Place.CONVERSATIONS) },
                    done = { newTalk = false },
                )
            }
        }
    }
}

// =============================================================================
// BRING YOUR OWN. Add a cap to this space, or build one on it from a draft.
// Admins approve drafts here; everyone else proposes them.
// =============================================================================

@Composable
fun BringSheet(
    model: SpacesModel,
    id: String,
    detail: SpaceDetail,
    onDismiss: () -> Unit,
) {
    // Draws the content of the "Bring a cap" sheet: the cap picker, then one SpaceDraftForm per
    // draft, a line that explains who approves, and a button that hands drafting to Chief.
    val colors = Chief.colors
    val askChief = LocalAskChief.current

    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        modifier = Modifier,
    ) {
        SpaceAddCapPicker(model, id, onDismiss)

        Eyebrow("Build on this space", modifier = Modifier.padding(top = Tokens.Space.s2))

        // A draft form counts the user as admin only when detail.role is exactly "admin". Any
        // other role gets the "Propose it" wording.
        detail.drafts.forEach { draft ->
            SpaceDraftForm(model, id, draft, admin = detail.role == "admin")
        }

        ChiefText(
            text =
                if (detail.role == "admin") {
                    "A cap built on this space calls the caps in it. You approve it here."
                } else {
                    "A cap built on this space calls the caps in it. You propose it here, and a " +
                        "space admin approves it."
                },
            style = ChiefType.small.at(13f),
            color = colors.textMuted,
        )

        // The click is remembered against onDismiss, askChief and detail. bringSheetDraft closes
        // the sheet before sending Chief a request that names the space.
        ChiefButton(
            onClick =
                remember(onDismiss, askChief, detail) {
                    { bringSheetDraft(onDismiss, askChief, detail) }
                },
            kind = ButtonKind.SECONDARY,
            fullWidth = true,
        ) {
            ChiefText("Let Chief bring in a cap")
        }
    }
}

// =============================================================================
// HISTORY AND PRIVACY. Activity, the run log for managers, and history for
// new members.
// =============================================================================

@Composable
fun HistoryCard(
    chat: ChatModel,
    id: String,
    detail: SpaceDetail,
    open: (ManageSheet) -> Unit,
) {
    // Builds the "History and privacy" card. The activity row is always present, the log row
    // appears only for managers, and the new-members row is always present. Card then drops any
    // row whose ref is hidden by a pending hold.
    val m = chat.spaces
    val openPlace = LocalOpenPlace.current
    // The first activity entry is the one summarised. With no activity for the space, the row
    // reads "Nothing yet".
    val latest = m.activity[id]?.firstOrNull()
    val runs = m.logs[id].orEmpty()

    val activity =
        CardRow("activity") {
            PageRow(
                title = "Activity",
                subtitle = latest?.let { "${sentence(it, chat.me)}${it.at?.let { at -> " \u00b7 ${ChatTimes.friendly(at)}" } ?: ""}" }
                    ?: "Nothing yet",
                value = "\u203a",
                leading = { ChiefText("\u2022") },
                onClick = remember(openPlace) { { openPlace(Place.ACTIVITY) } },
            )
        }

    // Only managers see the run log.
    val log =
        if (detail.manages) {
            CardRow("log") {
                PageRow(
                    title = "Log",
                    subtitle = runs.firstOrNull()?.let {
                        "Last: ${it.who} ran ${it.capTitle}${it.time?.let { at -> " \u00b7 ${ChatTimes.friendly(at)}" } ?: ""}"
                    } ?: "No runs yet",
                    value = "${runs.size} \u203a",
                    leading = { ChiefText("\u2022") },
                    onClick = remember(open) { { open(ManageSheet.Log) } },
                )
            }
        } else {
            null
        }

    val history =
        CardRow("history") {
            PageRow(
                title = "History for new members",
                subtitle = "They see everything from the start",
                value = "\u203a",
                leading = { ChiefText("\u2022") },
                onClick = remember(open) { { open(ManageSheet.NewMembers) } },
            )
        }

    // listOfNotNull drops the null log row for non-managers, so that card has two rows instead of
    // three.
    Card(m, "History and privacy", listOfNotNull(activity, log, history))
}

@Composable
fun LogSheet(model: SpacesModel, id: String, detail: SpaceDetail) {
    // Lists the space's runs for the log sheet. A note from the model, when present, is shown
    // above the runs.
    val colors = Chief.colors
    val context = LocalContext.current
    val runs = model.logs[id].orEmpty()
    val note = model.logNotes[id]

    note?.let { ChiefText(it, style = ChiefType.small.at(13f), color = colors.textSecondary) }
    // "No runs yet." appears only when there are no runs and no note. A note on its own replaces
    // it.
    if (runs.isEmpty() && note == null) {
        ChiefText("No runs yet.", style = ChiefType.small.at(13f), color = colors.textMuted)
    }

    // A successful run shows who called it through logWho. A failed run instead shows its outcome
    // text with the FAILED status. Either way, the value is the run's friendly time when it has
    // one.
    runs.forEach { run ->
        PageRow(
            title = run.capTitle,
            subtitle = if (run.ok) logWho(run) else run.outcome,
            status = if (run.ok) null else ChiefStatus.FAILED,
            value = run.time?.let { ChatTimes.friendly(it) },
        )
    }

    // Export is offered only with at least one run. It sends the runs as CSV through the system
    // share chooser in logShare.
    if (runs.isNotEmpty()) {
        ChiefButton(
            onClick = remember(detail, runs, context) { { logShare(context, detail, runs) } },
            kind = ButtonKind.QUIET,
            fullWidth = true,
        ) {
            ChiefText("Export log")
        }
    }
}

// Shows a space's share link: a notice when it isn't live, otherwise the QR code, the
// copy and stop buttons, and the people the link has let in, with let-in and decline
// buttons for those still waiting.
@Composable
fun ShareSheet(model: SpacesModel, spaceId: String) {
    val c = Chief.colors
    // Nothing is drawn until the share link for this space has been read into shareLinks.
    val link = model.shareLinks[spaceId] ?: return
    val clipboard = LocalClipboardManager.current
    // copied is not reset after it is set, so the copy button keeps saying "Copied" for as long as
    // this composition lasts.
    var copied by remember { mutableStateOf(false) }
    // Every link change, whether Make, Stop or Decide, goes through this lambda. It launches
    // saveShareChange on the model's scope without a hold.
    val change: (SpacesModel.ShareChange) -> Unit = remember(model, spaceId) {
        {
            shareChangeSelected(
                model, spaceId, it
            )
        }
    }

    // A link that isn't live shows only the notice and the "Start sharing" button, and the early
    // return skips everything below.
    if (!link.live) {
        ChiefText(
            text = "It has no live link.",
            style = ChiefType.small.at(13f),
            color = c.textSecondary,
        )
        ChiefButton(
            onClick = remember(change) { { shareMake(change) } },
            kind = ButtonKind.SECONDARY,
            enabled = !model.acting,
        ) {
            ButtonText("Start sharing")
        }
        return
    }

    ChiefText(
        text = "Whoever opens this link comes in: someone on Chief as a member, " +
            "anyone else as a guest who can join.",
        style = ChiefType.small.at(13f),
        color = c.textSecondary,
    )

    // The QR tile appears only when the link carries PNG bytes. The copy button below likewise
    // needs a url.
    link.qrPng?.let { QRTile(png = it, label = "The space's link as a QR code") }

    Row(
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
        verticalAlignment = Alignment.Top,
    ) {
        link.url?.let { url ->
            ChiefButton(
                onClick = remember(clipboard, url) {
                    {
                        clipboard.setText(AnnotatedString(url))
                        copied = true
                    }
                },
                kind = ButtonKind.SECONDARY,
            ) {
                ButtonText(if (copied) "Copied" else "Copy the link")
            }
        }
        ChiefButton(
            onClick = remember(change) { { change(SpacesModel.ShareChange.Stop) } },
            kind = ButtonKind.QUIET,
            enabled = !model.acting,
        ) {
            ButtonText("Stop the link")
        }
    }

    // The link's people, leaving out those already listed among the space's guests.
    val guests = model.guests[spaceId].orEmpty()
    // The guest introduction ids from the space's guest list. They are used to skip link people
    // who already appear as guests there.
    val guestCards = guests.map { it.introductionId }.toSet()
    // Only people of kind "guest" whose id is in that set are dropped. A person of kind "member"
    // is never filtered out here, even if the ids coincide.
    val people = link.people.filterNot { it.kind == "guest" && it.id in guestCards }
    for (person in people) {
        // shareLetIn holds under the same "asks:<id>" key. A person being let in therefore
        // disappears at once and comes back only if the hold is undone.
        if (model.holds.hides("asks:${person.id}")) continue
        Row(
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
            ) {
                ChiefText(
                    text = person.name,
                    style = ChiefType.ui.at(14f),
                    color = c.text,
                    maxLines = 1,
                )
                ChiefText(
                    text = shareWords(person),
                    style = ChiefType.small.at(13f),
                    color = c.textMuted,
                )
            }
            // Only people whose status is "waiting" get the two decision buttons. Everyone else is
            // just a name and a status line.
            if (person.status == "waiting") {
                ChiefButton(
                    onClick = remember(model, person, spaceId) {
                        { shareLetIn(model, person, spaceId) }
                    },
                    kind = ButtonKind.SECONDARY,
                    enabled = !model.acting,
                ) {
                    ButtonText("Let in")
                }
                // Declining sends Decide(person, false) straight through change, with no Undo
                // hold, unlike letting someone in.
                ChiefButton(
                    onClick = remember(change, person) {
                        { shareDecide(change, person) }
                    },
                    kind = ButtonKind.QUIET,
                    enabled = !model.acting,
                ) {
                    ButtonText("Not for them")
                }
            }
        }
    }
}

/**
 * The "You here" card of a space: rows for your Chief, your agents, your memory,
 * the linked chat's notifications, access and connections.
 */
@Composable
fun YouHereCard(model: ChatModel, space: String, open: (ManageSheet) -> Unit) {
    val s = model.spaces
    val people = s.people[space]
    val memory = s.memories[space]
    val openAccess = LocalOpenAccess.current
    val uriHandler = LocalUriHandler.current

    // The space's linked chat: from its discussions, else its details, else its row.
    // Only a UUID counts as a chat id.
    val chatId = (s.discussions[space]?.conversationId
        ?: s.details[space]?.conversationId
        ?: s.row(space)?.conversationId)
        ?.takeIf { ChatApi.isUuid(it) }

    // The space's name is shared by the listening state and any text that names the space. The
    // Chief row's subtitle is listening.modeWords, and tapping the row opens the listening-mode
    // sheet.
    val spaceName = s.name(space)
    // The Chief row shows and changes how Chief listens in this space's chat.
    val listening = rememberChatListening(
        model,
        null,
        space,
        chatId,
        placeName = spaceName,
        holds = s.holds,
    ) {}
    // Keyed on space, so moving to another space closes the modes sheet.
    var modesOpen by remember(space) { mutableStateOf(false) }

    // The user's own agents are those that are theirs, carry the primary identity and are not
    // guest agents. Sheet's Agents case uses the same filter.
    val own = people?.agents.orEmpty()
        .filter { it.yours && it.primaryIdentity && it.guestAgentId == null }
    // Connections are every agent that is neither a primary identity nor a guest agent, whoever
    // owns it.
    val technical = people?.agents.orEmpty()
        .filterNot { it.primaryIdentity || it.guestAgentId != null }

    // Opens a page of the web app.
    val web: (String) -> Unit = remember(s, uriHandler) {
        { path: String -> s.openWebPath(uriHandler, path) }
    }

    // The Chief and Access rows are always added. The agents and connections rows appear once
    // people has loaded, the memory row once memory has loaded, and the notifications row only
    // when a UUID chat id was found.
    Card(s, "You here", buildList {
        add(CardRow("chief") {
            PageRow(
                title = "Your Chief here",
                subtitle = listening.modeWords,
                value = "›",
                leading = { PageRowGlyph("chat") },
                onClick = { modesOpen = true },
            )
        })
        if (people != null) {
            add(CardRow("agents") {
                PageRow(
                    title = "Your agents here",
                    subtitle = if (own.isEmpty()) "None yet"
                    else own.joinToString(", ") { SpaceWords.agentName(it) },
                    value = "${own.size} ›",
                    leading = { PageRowGlyph("agents") },
                    onClick = { open(ManageSheet.Agents) },
                )
            })
        }
        if (memory != null) {
            add(CardRow("memory") {
                PageRow(
                    title = "Your memory here",
                    subtitle = if (memory.inSpace) "Shared here" else "Not shared here",
                    value = "›",
                    leading = { PageRowGlyph("memory") },
                    onClick = { open(ManageSheet.Memory) },
                )
            })
        }
        // Offered only when the space has a linked chat; opens its notifications
        // page on the web.
        if (chatId != null) {
            add(CardRow("notifications") {
                PageRow(
                    title = "Notifications",
                    value = "›",
                    leading = { PageRowGlyph("bell") },
                    onClick = { web("/chat/$chatId/notifications") },
                )
            })
        }
        // Access opens through the shell's LocalOpenAccess with the space id, rather than through
        // a manage sheet.
        add(CardRow("access") {
            PageRow(
                title = "Access",
                value = "›",
                leading = { PageRowGlyph("access") },
                onClick = { openAccess(space) },
            )
        })
        if (people != null) {
            add(CardRow("connections") {
                PageRow(
                    title = "Connections here",
                    subtitle = if (technical.isEmpty()) "None yet"
                    else technical.joinToString(", ") { it.name },
                    value = "${technical.size} ›",
                    leading = { PageRowGlyph("relationship") },
                    onClick = { open(ManageSheet.Connections) },
                )
            })
        }
    })
    // The modes sheet works on the same listening state that the Chief row reads, so a change
    // there updates the row's subtitle.
    if (modesOpen) {
        ChatListeningModeSheet(listening) { modesOpen = false }
    }
}

private fun spaceDraftForm(draft: MutableIntState): Int = draft.intValue

@Composable
fun Ending(
    spaces: SpacesModel,
    addr: String,
    detail: SpaceDetail,
) {
    // Someone who is neither in the space nor overseeing it gets no ending section at all.
    if (!detail.inSpace && !detail.oversees) return
    val colors = Chief.colors
    // The boolean goes to endSpace. Leaving passes false, and stopping oversight passes true.
    val end = remember(spaces, detail, addr) { { s: Boolean -> spaces.endSpace(addr, detail, s) } }
    Column(
        verticalArrangement = Arrangement.spacedBy(Space.s3),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(Modifier.fillMaxWidth().height(Border.hairline).background(colors.line))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
            verticalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            if (detail.inSpace) {
                ChiefButton(
                    onClick = remember(end) { { end(false) } },
                    kind = ButtonKind.DANGER,
                    enabled = !spaces.acting && spaces.holds.held == null,
                ) {
                    ChiefText("Leave space")
                }
            }
            if (detail.oversees) {
                ChiefButton(
                    onClick = remember(end) { { end(true) } },
                    kind = ButtonKind.DANGER,
                    enabled = !spaces.acting && spaces.holds.held == null,
                ) {
                    ChiefText("Stop overseeing")
                }
            }
        }
        ChiefText(
            "Each takes effect at once, with Undo for 8 seconds.",
            ChiefType.small.at(13f),
            colors.textMuted,
        )
    }
}

@Composable
fun InviteForm(spaces: SpacesModel, space: String, detail: SpaceDetail) {
    val colors = Chief.colors
    // email and typed are not keyed on space.
    var email by remember { mutableStateOf("") }
    var typed by remember { mutableStateOf("") }
    // Invite candidates are loaded once per space, when this form enters composition.
    LaunchedEffect(space) { spaces.loadInviteCandidates(space) }
    val inviteByEmail = { if (email.contains("@") && !spaces.acting) { spaces.inviteByEmail(space, email); email = "" } }
    Column(Modifier.padding(top = Tokens.Space.s2), verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        ChiefText("Invite to ${detail.name}", style = ChiefType.uiStrong.at(14f), color = colors.text)
        Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.CenterVertically) {
            ChiefField(email, { email = it }, label = "Their email", modifier = Modifier.weight(1f), keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Email, imeAction = ImeAction.Go), keyboardActions = KeyboardActions(onGo = { inviteByEmail() }), style = ChiefType.body.at(14.5f))
            // Enabled only once the email looks sendable and no other action is running.
            ChiefButton(onClick = { inviteByEmail() }, kind = ButtonKind.SECONDARY, compact = true, enabled = email.contains("@") && !spaces.acting) { ButtonText("Invite") }
        }
        // Candidates who are already members of the space are left out.
        val members = detail.members.map { it.id }.toSet()
        // The candidates are empty until loaded. After loading, anyone already a member is
        // removed, and the whole section is hidden when none are left.
        val eligible = (spaces.inviteCandidates[space] ?: emptyList()).filter { it.id !in members }
        if (eligible.isNotEmpty()) {
            Eyebrow("People on Chief", Modifier.padding(top = Tokens.Space.s1))
            ChiefField(typed, { typed = it }, label = "Find people")
            // Matches the search text against the name and every organization, ignoring case.
            val shown = eligible.filter { c -> (listOf(c.name) + c.organizations).any { it.contains(typed, ignoreCase = true) } }
            shown.forEach { c ->
                // Add vs Invite comes only from the server's mayAddDirectly; an absent value means Invite.
                val action = if (c.mayAddDirectly == true) "Add" else "Invite"
                Row(Modifier.heightIn(min = 36.dp), horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.CenterVertically) {
                    PersonAvatar(c.name, c.picture, size = Tokens.Size.avatarSmall)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        ChiefText(c.name, style = ChiefType.ui.at(14f), color = colors.text, maxLines = 1)
                        if (c.organizations.isNotEmpty()) ChiefText(c.organizations.joinToString(" · "), style = ChiefType.small, color = colors.textMuted, maxLines = 1)
                    }
                    // Picking a candidate calls inviteByPick with the whole candidate. The spoken
                    // description uses the same Add or Invite verb as the button.
                    ChiefButton(onClick = { spaces.inviteByPick(space, c) }, kind = ButtonKind.QUIET, compact = true, enabled = !spaces.acting, modifier = Modifier.semantics { contentDescription = "$action ${c.name}" }) { ButtonText(action) }
                }
            }
        }
        ChiefText("They'll see ${detail.name}'s history and discussions, never your other chats.", style = ChiefType.small.at(13f), color = colors.textMuted)
    }
}

@Composable
fun Labelled(label: String, value: String) {
  // Both strings must be non-empty. The ReviewSheet callers pass summary, label and reason only
  // after a blank check, and "What it calls" only when the calls list is non-empty.
  pre(label.isNotEmpty() && value.isNotEmpty()) { "Labelled needs a label and a value" }
  Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
    Eyebrow(label)
    ChiefText(value, ChiefType.small, Chief.colors.text)
  }
}


@Composable
fun Lead(icon: ai.selrira.chief.theme.ChiefIcon) {
  Glyph(icon, size = 32.dp)
}


/**
 * Builds a brought cap's subtitle from parts joined by " · ": the owner, who it is given to (with
 * an optional until), the turns left, and the expiry. For a cap that is not yours, given to
 * someone until a time, with 3 turns left and no expiry, it yields the whose phrase, then "for
 * <first name>'s agent alone, until <when>", then the counted turns plus "left".
 */
fun capLine(cap: SpaceCap): String {
  val parts = mutableListOf<String>()
  // This first part is always added, which keeps the line from being empty.
  parts += if (cap.yours) "Yours" else SpaceWords.whose(cap.broughtBy.name, false)
  if (cap.givenTo != null) {
    val until = cap.givenUntil
    val window = if (until == null) "" else ", until ${SpaceWords.until(until)}"
    parts += "for ${SpaceWords.firstName(cap.givenTo.name)}'s agent alone$window"
  }
  // A turnsLeft of 0 still adds a part, because only null skips it.
  cap.turnsLeft?.let { parts += "${SpaceWords.counted(it, "turn", "turns")} left" }
  if (cap.expiresAt != null) parts += "ends ${SpaceWords.until(cap.expiresAt)}"
  val line = parts.joinToString(" · ")
  check(ContractKind.POSTCONDITION, line.isNotEmpty()) { "a cap line is never empty" }
  return line
}


/**
 * Builds a discussion's subtitle. With a starter, a last time and 4 replies, it reads "Started by
 * <first name> · last message <friendly time> · " followed by the counted replies. With no starter
 * it starts "A discussion". With 0 replies, the replies part is left out.
 */
fun discussionLine(discussion: SpaceDiscussion): String {
  val parts = mutableListOf<String>()
  parts += if (discussion.startedBy == null) "A discussion" else "Started by ${SpaceWords.firstName(discussion.startedBy.name)}"
  if (discussion.lastAt != null) parts += "last message ${ChatTimes.friendly(discussion.lastAt)}"
  if (discussion.replies > 0) parts += SpaceWords.counted(discussion.replies, "reply", "replies")
  val line = parts.joinToString(" · ")
  check(ContractKind.POSTCONDITION, line.isNotEmpty()) { "a discussion line is never empty" }
  return line
}


/**
 * Summarises discussion names. One or two names go to SpaceWords.together. For ["Main chat",
 * "Design", "Ops", "Hiring"] it gives "Main chat, Design and 2 more". ThisSpaceCard always passes
 * "Main chat" first, so the list is never empty there.
 */
fun discussionsWords(names: List<String>): String {
  pre(names.isNotEmpty()) { "discussionsWords needs at least one name" }
  val line = when {
    names.size <= 2 -> SpaceWords.together(names)
    else -> "${names[0]}, ${names[1]} and ${names.size - 2} more"
  }
  check(ContractKind.POSTCONDITION, line.isNotEmpty()) { "discussion words are never empty" }
  return line
}


/**
 * Builds the caller line of a log run, always starting with who ran it. The org is added only when
 * no caller cap is set. For example, with who "Pat", org "Acme", no caller cap, agent "Scout" and
 * capOrg "Acme", it gives "Pat · Acme · Scout · cap of Acme".
 */
fun logWho(line: SpaceLogLine): String {
  val parts = mutableListOf(line.who)
  if (line.callerCap == null && line.org != null) parts += line.org
  line.agent?.let { parts += it }
  line.capOrg?.let { parts += "cap of $it" }
  val text = parts.joinToString(" · ")
  check(ContractKind.POSTCONDITION, text.isNotEmpty()) { "a log caller line is never empty" }
  return text
}


/**
 * Builds a member's subtitle. A guest returns "Guest · name not verified" at once and never gets
 * agent names. Anyone else gets "Admin" or "Member", followed by the names of their own primary
 * agents. For example, an admin owning two primary agents reads "Admin · <agent>, <agent>".
 */
fun memberLine(member: SpaceMember, people: SpacePeople?): String {
  var line = when {
    member.guest -> "Guest · name not verified"
    member.admin -> "Admin"
    else -> "Member"
  }
  if (member.guest) return line
  // Only the member's own primary agents are named after the role.
  val agents = (people?.agents ?: emptyList()).filter { it.owner.userId == member.id && it.primaryIdentity }
  val names = agents.map(SpaceWords::agentName)
  if (names.isNotEmpty()) line += " · " + names.joinToString(", ")
  check(ContractKind.POSTCONDITION, line.isNotEmpty()) { "a member line is never empty" }
  return line
}


/**
 * Turns a space stream event into a sentence of doer, act and optional object. The branch order
 * matters. Core events are checked first, "box.invite", "box.cap.add" and "box.cap.remove" come
 * before the general "box." prefix, and "conversation." comes before the cap and key fallbacks.
 */
fun sentence(event: SpaceStreamEvent, caller: String?): String {
  // The event reads as the caller's own when its person matches, ignoring case.
  val callerMe = caller != null && event.personId?.lowercase() == caller.lowercase()
  // With no person, the doer is "Your <agent>" or "Someone". The caller's own events read "Your
  // <agent>" or "You". Anyone else reads "<person>'s <agent>" or just the person.
  val doer = when {
    event.person == null -> if (event.agent != null) "Your ${event.agent}" else "Someone"
    callerMe -> if (event.agent != null) "Your ${event.agent}" else "You"
    else -> if (event.agent != null) "${event.person}'s ${event.agent}" else event.person
  }
  val act = when {
    // A core event that is not run.started or run.finished always reads "run failed", whatever its
    // what value is.
    event.source == "core" -> when {
      event.what == "run.started" -> "started a run"
      event.what == "run.finished" -> "finished a run"
      else -> "run failed"
    }
    event.what == "box.invite" -> "invited someone to the space"
    event.what.startsWith("box.join") || event.what.startsWith("box.accept") -> "joined the space"
    event.what == "box.cap.add" -> "put a cap in the space"
    event.what == "box.cap.remove" -> "took a cap out of the space"
    event.what.startsWith("box.") -> "changed the space"
    event.what.startsWith("conversation.") -> "wrote in the space"
    event.cap != null -> "used"
    event.key != null -> "called"
    else -> event.what.replace(Regex("[._:]"), " ")
  }
  // The object is the cap, else the key, and is dropped when both are null. A person "Pat" with
  // what "box.cap.add" and cap "Search" gives "Pat put a cap in the space Search".
  val what = event.cap ?: event.key
  val line = listOfNotNull(doer, act, what).joinToString(" ")
  check(ContractKind.POSTCONDITION, line.isNotEmpty()) { "a stream sentence is never empty" }
  return line
}


/**
 * Summarises a share link. Only people whose status is neither "declined" nor "waiting" count as
 * arrived. With 0 arrived it says nobody came in. If any arrived person is a guest, it counts
 * guests only. Otherwise it counts everyone who arrived, for example "2 people came in" when
 * SpaceWords.counted gives "2 people".
 */
fun shareLinkWords(link: SpaceShareLink): String {
  if (!link.live) return "No live link"
  val guests = link.people.count { it.kind == "guest" && it.status !in listOf("declined", "waiting") }
  val arrived = link.people.count { it.status !in listOf("declined", "waiting") }
  val line = when {
    arrived == 0 -> "Nobody has come in through it yet"
    guests > 0 -> SpaceWords.counted(guests, "guest", "guests")
    else -> "${SpaceWords.counted(arrived, "person", "people")} came in"
  }
  check(ContractKind.POSTCONDITION, line.isNotEmpty()) { "share link words are never empty" }
  return line
}

/** Who was let in, in the words the chips use. */
internal fun shareWords(person: SpaceShareLink.Person): String {
  // Any kind other than "member" is called a guest. Any status other than the three named ones,
  // including null, reads "came in".
  val who = if (person.kind == "member") "on Chief" else "guest"
  val result = "$who · ${when (person.status) {
      "joined" -> "joined"
      "waiting" -> "waiting for you to let them in"
      "declined" -> "not let in"
      else -> "came in"
    }}"
  check(
      ContractKind.POSTCONDITION,
      result.isNotEmpty(),
  ) { "shareWords(person) returns a non-empty string" }
  return result
}

/**
 * How the space is described: its tags plus the owner's own tags.
 */
internal fun tagWords(detail: SpaceDetail): String {
  // The space's tags come first and the user's own tags after them, each part dropped when empty.
  // For example, tags [launch, clients] with your tags [follow up] give "launch, clients · yours:
  // follow up", and no tags at all give "None".
  val yours = if (detail.yourTags.isEmpty()) "" else "yours: ${detail.yourTags.joinToString(", ")}"
  val joined = listOf(detail.tags.joinToString(", "), yours)
      .filter { it.isNotEmpty() }
      .joinToString(" · ")
  // A detail without any tags still gets a non-empty label.
  val result = joined.ifEmpty { "None" }
  check(
      ContractKind.POSTCONDITION,
      result.isNotEmpty(),
  ) { "tagWords(detail) returns a non-blank label" }
  return result
}

/** Who is a member, and how many lives on the owner's roster. */
internal fun who(detail: SpaceDetail, people: SpacePeople?): String {
  // Every member's first name is used, guests included. The agent count comes from people and is
  // appended only when it is positive.
  val names = detail.members.map { SpaceWords.firstName(it.name) }
  val together = SpaceWords.together(names)
  val agents = people?.primaryAgentCount ?: 0

  val calledAs = if (agents > 0) "$together · ${SpaceWords.counted(agents, "agent", "agents")}" else together
  check(
      ContractKind.POSTCONDITION,
      calledAs.isNotEmpty(),
  ) { "who(detail, people) returns a non-blank label for any detail" }
  return calledAs
}

/**
 * Whether something in the space waits on the current user: an offer or request they may
 * decide, a proposal waiting for them, or, for a managed space with a live share link,
 * a person waiting to be let in.
 */
internal fun waitsOnYou(model: SpacesModel, id: String, detail: SpaceDetail): Boolean {
  // The checks run in order and stop at the first true one: offers the user may decide, proposals
  // waiting for them, requests they may decide, and then, only for a manager with a live link,
  // anyone waiting to be let in.
  val link = model.shareLinks[id]
  if (detail.offers.any { it.waiting && it.mayDecide }) return true
  if (detail.proposals.any { it.waitsForYou }) return true
  if ((model.requests[id] ?: emptyList()).any { it.waiting && it.mayDecide }) return true
  // This last check returns its own answer, so a manager with a live link and no waiting people
  // ends here with false.
  if (detail.manages && link != null && link.live) {
    return link.people.any { it.status == "waiting" }
  }
  return false
}

/**
 * Deciding a piece of an open Space — a change to its cap, an offer into it, or a
 * capability's request to join.
 */
@Composable
fun ReviewSheet(
    spaces: SpacesModel,
    spaceId: String,
    detail: SpaceDetail,
    itemId: String,
    onClose: () -> Unit,
) {
    // The kinds are tried in order: proposal, then offer, then request. An id found in more than
    // one list resolves to the proposal.
    val tokens = Chief.colors
    // Resolve each kind by id from the latest read. If none matches there is
    // nothing left to show, and the sheet closes itself.
    // A change already waiting on the member's decision.
    val proposal = detail.proposals.firstOrNull { it.id == itemId && it.waitsForYou }
    // An offer into this space.
    val offer = detail.offers.firstOrNull { it.id == itemId && it.waiting && it.mayDecide }
    // A capability's request to join.
    val request = spaces.requests[spaceId].orEmpty()
        .firstOrNull { it.id == itemId && it.waiting && it.mayDecide }

    when {
        proposal != null -> {
            // A built cap matches only when the proposal has a proxy id. A null proxyId makes the
            // proposal read as a new cap rather than a change to an existing one.
            val cap = detail.builtOn.firstOrNull { proposal.proxyId != null && it.proxyId == proposal.proxyId }
            val first = SpaceWords.firstName(proposal.by.name)
            // Approve is remembered per proposal. Decide runs it inside an Undo hold, while deny
            // runs at once with the optional reason.
            val onAllow = remember(spaces, proposal) {
                suspend { spaces.decide(proposal, SpaceDecision.ALLOW) }
            }
            val onDeny: suspend (String?) -> Unit =
                { reason: String? -> spaces.decide(proposal, SpaceDecision.DENY, reason) }
            Decide(
                spaces,
                title = cap?.title ?: proposal.title,
                subtitle = if (cap != null) "A change $first proposes to the cap built on this space" else "A cap $first proposes to build on this space",
                close = onClose,
                approve = onAllow, deny = onDeny,
            ) {
                proposal.summary?.takeIf { it.isNotBlank() }?.let { Labelled("What it does", it) }
                if (proposal.calls.isNotEmpty()) Labelled("What it calls", proposal.calls.joinToString(", "))
                // The label is shown only when it adds something, meaning it is non-blank and
                // differs from the title.
                proposal.label?.takeIf { it.isNotBlank() && it != proposal.title }?.let { Labelled("Label", it) }
            }
        }
        offer != null -> {
            val first = SpaceWords.firstName(offer.by.name)
            val onAllow = remember(spaces, offer) { suspend { spaces.decide(offer, SpaceDecision.ALLOW) } }
            val onDeny: suspend (String?) -> Unit = { r: String? -> spaces.decide(offer, SpaceDecision.DENY, r) }
            Decide(
                spaces,
                title = offer.capTitle,
                subtitle = "$first offers it into ${detail.name}",
                close = onClose,
                approve = onAllow, deny = onDeny,
            ) {
                // For example, with capSummary "reads the calendar" and 5 turns left, this reads
                // "Members' agents can use it: reads the calendar, within its own limits, "
                // followed by the counted turns, "left" and a period.
                Labelled(
                    "What changes",
                    "Members' agents can use it${offer.capSummary?.let { ": $it" }.orEmpty()}, within its own limits" +
                        (offer.capTurnsLeft?.let { ", ${SpaceWords.counted(it.toInt(), "turn", "turns")} left" } ?: "") + ".",
                )
                offer.why?.takeIf { it.isNotBlank() }?.let { Labelled("$first's reason", "“$it”") }
                ChiefText(
                    "An admin's approval never stands in for a member's consent: each member approves access to their own things.",
                    ChiefType.small,
                    tokens.textMuted,
                )
            }
        }
        // A request is shown in a plain sheet through SpaceRequestCard, without Decide's reason
        // field or Undo hold.
        request != null -> {
            ChiefSheet("Review", detail.name, onClose) {
                Column(
                    modifier = Modifier.padding(horizontal = Tokens.Space.s5),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    SpaceRequestCard(spaces, request)
                }
            }
        }
        else -> LaunchedEffect(itemId) { onClose() }
    }
}

/**
 * The open space's cards, shown after any pending notice from the spaces model.
 */
@Composable
internal fun Cards(
    model: ChatModel,
    s: String,
    detail: SpaceDetail,
    open: (ManageSheet) -> Unit,
    security: () -> Unit,
) {
    // Draws the manage page's cards in a fixed order: People, You here (only for someone in the
    // space), Caps here, This space, History and privacy, and finally the ending buttons.
    val spaces = model.spaces
    // The model's notice shows above the cards until "Done" sets it back to null.
    spaces.notice?.let { ChatNote(it, action = "Done", onAction = { spaces.notice = null }) }
    PeopleCard(spaces, s, detail, open)
    if (detail.inSpace) {
        YouHereCard(model, s, open)
    }
    CapsCard(spaces, s, detail, open)
    ThisSpaceCard(model, s, detail, open, security)
    HistoryCard(model, s, detail, open)
    Ending(spaces, s, detail)
}

/**
 * Draws one ManageSection from CardRows. A row whose ref is hidden by a pending hold is left out,
 * which is how held removals vanish before they run.
 */
@Composable
internal fun Card(
    spaces: SpacesModel,
    s: String,
    rows: List<CardRow>,
    total: Int? = null,
    more: Pair<String, () -> Unit>? = null,
    filled: (@Composable () -> Unit)? = null,
) {
    pre(s.isNotEmpty()) { "a card is named" }
    val shown = rows.filter { !spaces.holds.hides(it.ref) }
    // Nothing to list, no empty-state content and no action: the card is left out.
    if (shown.isEmpty() && filled == null && more == null) return
    ManageSection(s, total, actions = {
        if (more != null) {
            ManageLink(more.first, onClick = more.second)
        }
    }) {
        if (shown.isEmpty() && filled != null) {
            ManageList(listOf(Unit), row = { filled() })
        } else if (shown.isNotEmpty()) {
            ManageList(shown, itemKey = { it.ref }, row = { it.draw() })
        }
    }
}

// Opens the sheet for bringing things in.
private fun bringPressed(open: (ManageSheet) -> Unit) {
    open(ManageSheet.Bring)
}

// Opens a web path from a coroutine on the model's scope.
private fun SpacesModel.openWebPath(handler: UriHandler, path: String) {
    // openWebPage runs in a coroutine on the model's scope, so the caller returns before the page
    // opens.
    scope.launch { openWebPage(handler, this@openWebPath, path) }
}

// People
@Composable
fun PeopleCard(
    spaces: SpacesModel,
    space: String,
    detail: SpaceDetail,
    open: (ManageSheet) -> Unit,
) {
    // Builds the People card: one row per member, one per pending email invitation, and, for
    // managers with a live link, one per person waiting to be let in.
    val here = spaces.people[space]
    val link = spaces.shareLinks[space]
    val rows = buildList<CardRow> {
        detail.members.forEach { member ->
            add(CardRow("member:${member.id}", {
                // Managers get the role toggle and the remove action for everyone but themselves.
                // Everyone else gets an empty menu and no menu title.
                val management = if (!detail.manages || member.you) emptyList() else buildList {
                    val makeWord = if (member.admin) "Make a member" else "Make a space admin"

                    add(MenuAction(makeWord) {
                        // The role toggle runs at once with no hold. Only removal waits with Undo.
                        spaces.scope.launch { toggleMemberRole(spaces, member, space) }
                    })

                    add(MenuAction("Remove from the space", danger = true) {
                        spaces.holds.hold(
                            "Removed ${member.name}",
                            listOf("member:${member.id}"),
                        ) { removeMember(spaces, member, space) }
                    })
                }
                PageRow(
                    title = if (member.you) "You" else member.name,
                    subtitle = memberLine(member, here),
                    leading = { memberAvatar(member) },
                    menu = management,
                    menuTitle = if (management.isEmpty()) null else member.name,
                )
            }))
        }

        // Invitations not yet taken up.
        detail.invites.forEach { invite ->
            add(CardRow("invite:${invite.id}", {
                // The status's who is the email when the invitee has no name or the name is just
                // the email; otherwise it is the invitee's first name.
                val first = if (invite.name.isBlank() || invite.name == invite.email) invite.email
                else SpaceWords.firstName(invite.name)
                val subject = invite.name.ifBlank { invite.email }
                // Only managers may cancel an invitation, and the cancellation launches at once.
                val singleInvitationAction = if (!detail.manages) emptyList() else listOf(
                    MenuAction("Cancel invitation") {
                        spaces.scope.launch { cancelInvite(spaces, invite, space) }
                    },
                )
                PageRow(
                    title = subject, subtitle = "Invited by email",
                    status = ChiefStatus.WAITING_ON, who = first,
                    leading = { Icon(Icons.Outlined.Email, contentDescription = null) },
                    menu = singleInvitationAction,
                    menuTitle = invite.email,
                )
            }))
        }

        // People waiting for approval after asking to join through the share link.
        if (detail.manages && link != null && link.live) {
            // These rows use the "asks:<id>" key that shareLetIn holds. Both the row and the
            // Review fix open the Share sheet, where the decision is made.
            link.people.filter { it.status == "waiting" }.forEach { asked ->
                add(CardRow("asks:${asked.id}", {
                    PageRow(
                        title = asked.name,
                        status = ChiefStatus.WAITING_ON_YOU,
                        fix = RowFix(
                            "Asks to join through the link", "Review",
                            perform = { open(ManageSheet.Share) },
                        ),
                        leading = { Icon(Icons.Outlined.Person, contentDescription = null) },
                        onClick = { open(ManageSheet.Share) },
                    )
                }))
            }
        }
    }

    // The total counts members only, not invitations or waiting people. The Invite link appears
    // only for managers.
    Card(spaces, "People", rows, total = detail.members.size, more = if (!detail.manages) null
    else "Invite" to { invitePressed(open) })
}

// Opens the invitation sheet.
private fun invitePressed(open: (ManageSheet) -> Unit) {
    // Opens the invitation sheet; Sheet draws InviteForm for it.
    open(ManageSheet.Invite)
}

// Sets the state to false.
private fun MutableState<Boolean>.hide() {
    value = false
}

// The "This space" card on the manage page; rows that don't apply to this space are left out.
@Composable
fun ThisSpaceCard(
  model: ChatModel,
  space: String,
  detail: SpaceDetail,
  open: (ManageSheet) -> Unit,
  security: () -> Unit,
) {
  // Builds the "This space" card. listOfNotNull drops each row whose condition fails: the name row
  // needs mayRename, discussions, filing and security need inSpace, the share row needs a loaded
  // link, and the shelf row needs a shelf.
  val spaces = model.spaces
  val discussions = spaces.discussions[space]
  val shareLink = spaces.shareLinks[space]
  // "Main chat" is always first, so discussionsWords always gets at least one name and the count
  // is at least 1.
  val discussionNames = listOf("Main chat") + (discussions?.open.orEmpty()).map { it.title }
  val rows = listOfNotNull(
    if (!detail.mayRename) null else CardRow("name") {
      PageRow(
        "Name",
        detail.name,
        value = "›",
        leading = { Icon(Icons.Outlined.Edit, null) },
        onClick = { open(ManageSheet.Name) },
      )
    },
    CardRow("about") {
      PageRow(
        "What it's for",
        detail.about?.ifBlank { null } ?: "Not said yet",
        value = if (detail.manages) "›" else null,
        leading = { Icon(Icons.Outlined.Info, null) },
        onClick = if (detail.manages) { { open(ManageSheet.About) } } else null,
      )
    },
    if (!detail.inSpace && !detail.maySetSpaceTags && detail.tags.isEmpty()) null
    else CardRow("tags") {
      PageRow(
        "Tags",
        tagWords(detail),
        value = if (detail.inSpace || detail.maySetSpaceTags) "›" else null,
        leading = { Icon(Icons.Outlined.Star, null) },
        onClick = if (detail.inSpace || detail.maySetSpaceTags) { { open(ManageSheet.Tags) } } else null,
      )
    },
    if (!detail.inSpace) null else CardRow("discussions") {
      PageRow(
        "Discussions",
        discussionsWords(discussionNames),
        value = "${discussionNames.size} ›",
        leading = { Icon(Icons.Outlined.Email, null) },
        onClick = { open(ManageSheet.Discussions) },
      )
    },
    if (!detail.inSpace) null else filingRow(spaces, space, open),
    if (!detail.inSpace) null else CardRow("security") {
      PageRow(
        "Security",
        value = "›",
        leading = { Icon(Icons.Outlined.Lock, null) },
        onClick = security,
      )
    },
    if (shareLink == null) null else CardRow("share") {
      PageRow(
        "Share link",
        shareLinkWords(shareLink),
        value = "›",
        leading = { Icon(Icons.Outlined.Share, null) },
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
  // The row still shows while the filing state has not been read yet, which here is null.
  // spaceFilingLine gets that null, and the row cannot be tapped until the state is Read.
  val id = FilingIds.space(space) ?: return null
  val state = spaces.filing.spaces[id]
  if (state is SpaceFilingState.Absent) return null
  return CardRow("filing") {
    PageRow(
      "Projects this Space is for",
      spaceFilingLine(state),
      value = "›",
      leading = { Icon(Icons.Outlined.Build, null) },
      onClick = if (state is SpaceFilingState.Read) { { open(ManageSheet.Filing) } } else null,
    )
  }
}

// ─── Manage — the shelves ────────────────────────────────────────────────────

@Composable
fun ShelfRow(spaces: SpacesModel, space: String, name: String, shelf: SpaceShelf) {
    // A pending "shelf-on" hold shows the switch as on until it commits or is undone
    val held = spaces.holds.hides("shelf-on")
    // While a "shelf-on" hold is pending the switch shows on, even though shelf.on is still false.
    val on = shelf.on || held
    ManageRow(
        title = ManageWords.shelf(shelf.org),
        subtitle = "${shelf.org} could use its caps without joining",
        leading = {
            Image(painter = painterResource(R.drawable.common_google), contentDescription = null, modifier = Modifier.size(24.dp))
        },
        trailing = {
            ManageSwitch(
                on = on,
                described = ManageWords.shelf(shelf.org),
                enabled = !spaces.acting && (held || spaces.holds.held == null),
                change = remember(spaces, name, shelf, space, held) {
                    { now: Boolean ->
                        if (now) spaces.holds.hold("Made $name a shelf for ${shelf.org}", listOf("shelf-on")) { spaces.shelfOn(space) }
                        else if (held) spaces.holds.undo()
                        else {
                            spaces.scope.launch {
                                spaces.shelfOff(space)
                            }
                        }
                    }
                },
            )
        },
        titleStyle = ChiefType.uiStrong,
    )
}

@Composable
fun Sheet(
    m: ChatModel, id: String, space: SpaceDetail, sheet: ManageSheet,
    newDiscussion: () -> Unit, open: (ManageSheet) -> Unit, close: () -> Unit,
) {
    // Routes the chosen ManageSheet to its sheet. Each close call clears the sheet in
    // SpaceManageView, and open replaces it with another sheet.
    val s = m.spaces
    val c = Chief.colors
    val people = s.people[id]
    val pad = Modifier.padding(horizontal = Tokens.Space.s5)
    when (sheet) {
        ManageSheet.Invite -> ChiefSheet(title = "Invite to ${space.name}", onDismiss = close) { Column(pad) { InviteForm(s, id, space) } }
        ManageSheet.Agents -> ChiefSheet(title = "Your agents here", subtitle = space.name, onDismiss = close) {
            // This uses the same own-agents filter as YouHereCard, so the sheet lists exactly the
            // agents the row counted.
            val mine = people?.agents.orEmpty().filter { a -> a.yours && a.primaryIdentity && a.guestAgentId == null }
            Column(pad) { YourAgentsHere(s, id, mine) }
        }
        ManageSheet.Connections -> ChiefSheet(title = "Connections here", subtitle = space.name, onDismiss = close) {
            // Connections draws nothing inside its sheet until people has loaded.
            Column(pad) { people?.let { Connections(s, id, it, manage = true) } }
        }
        // close is passed as both done and back, so the memory sheet's Back button also closes it.
        ManageSheet.Memory -> MemorySheet(s, id, space, close, close)
        ManageSheet.ShareMemory -> ChatShareMemorySheet(
            share = remember(id) {
                // The share-memory state is remembered per space id and preset to share into this
                // space.
                ChatShareMemory(null).apply { to = ChatShareMemory.To.SPACE; spaceId = id }
            },
            api = m.api, done = close,
        )
        ManageSheet.Bring -> ChiefSheet(title = "Bring a cap", subtitle = space.name, onDismiss = close) { Column(pad) { BringSheet(s, id, space, close) } }
        ManageSheet.Name -> NameSheet(s, id, space, close)
        ManageSheet.About -> AboutSheet(s, id, space, close)
        ManageSheet.Tags -> TagsSheet(s, id, space, close)
        // Discussions wires its shared-projects action to swap this sheet for the Projects sheet.
        ManageSheet.Discussions -> ChiefSheet(title = "Discussions", subtitle = space.name, onDismiss = close) { Column(pad) { DiscussionsSheet(m, id, close, newDiscussion) { open(ManageSheet.Projects) } } }
        ManageSheet.Share -> ChiefSheet(title = "Share link", subtitle = space.name, onDismiss = close) {
            Column(pad, verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
                ShareSheet(s, id)
                SpaceGuestsSection(s, id, space.manages)
            }
        }
        ManageSheet.Log -> ChiefSheet(title = "Log", subtitle = "Who ran the space's caps; never what was sent or returned", onDismiss = close) { Column(pad) { LogSheet(s, id, space) } }
        ManageSheet.NewMembers -> ChiefSheet(title = "History for new members", subtitle = space.name, onDismiss = close) {
            Column(pad, verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
                ChiefText("Every message is kept as it was said; whoever joins sees the whole history.", ChiefType.small, c.textSecondary)
                ChiefText("Members see this space's discussions and what members choose to share. Your directed Chief requests and explicit grants can authorize private work; only selected results return here. Private chat history stays private.", ChiefType.small, c.textSecondary)
            }
        }
        ManageSheet.Projects -> SpaceProjectsSheet(m, id, close = close)
        ManageSheet.Filing -> {
            // The filing sheet needs both a filing id and a Read state. Otherwise a one-time
            // effect closes the sheet, so nothing is left open.
            val sid = FilingIds.space(id)
            val read = sid?.let { s.filing.spaces[it] } as? SpaceFilingState.Read
            if (sid != null && read != null) {
                SpaceFilingSheet(s, sid, read, close)
            } else {
                // Nothing to show for this space's filing; dismiss the sheet.
                LaunchedEffect(Unit) { close() }
            }
        }
        is ManageSheet.Review -> ReviewSheet(s, id, space, sheet.id, close)
    }
}

fun sheetShareMemory(function: (ManageSheet) -> Unit) {
    function(ManageSheet.ShareMemory)
}

@Composable
fun NameSheet(model: SpacesModel, room: String, detail: SpaceDetail, done: () -> Unit) {
    // The draft is keyed on room and seeded from detail.name once. A later change to detail.name
    // does not reseed it.
    val draft = remember(room) { mutableStateOf(detail.name) }
    // Save stays disabled for a blank or whitespace-only name.
    val canSave = draft.value.isNotBlank()
    ChiefSheet(
        title = "Rename the space",
        subtitle = "Everyone in the space sees its name",
        onDismiss = done,
        primary = SheetPrimary("Save", enabled = canSave, onClick = { nameSaved(done, model, draft, room) }),
    ) {
        ChiefField(
            value = draft.value,
            // Names are cut to 80 characters.
            onValueChange = { draft.value = it.take(80) },
            placeholder = "Chief Development",
            modifier = Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.s5),
            style = ChiefType.body.at(15f),
        )
    }
}

@Composable
fun MemorySheet(model: SpacesModel, room: String, detail: SpaceDetail, done: () -> Unit, back: () -> Unit) {
    val colors = Chief.colors
    // memory is null until loadMemory has filled it, and the sheet shows progress until then.
    val memory = model.memories[room]
    ChiefSheet(
        title = "Your memory here",
        subtitle = "What agents in ${detail.name} recall from you",
        onDismiss = done,
    ) {
        Column(
            Modifier.padding(horizontal = Tokens.Space.s5),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        ) {
            if (memory == null) {
                ChatProgress("Reading your memory here…")
            } else {
                ChiefText(
                    if (memory.inSpace) memory.label ?: "The conversation, as your copy holds it"
                    else "Your memory is not in this space.",
                    ChiefType.ui,
                    colors.text,
                )
                ChiefText(
                    (if (memory.inSpace) {
                        "Agents in the space recall from it, within what it reaches. " +
                            "Only you widen it." +
                            if (memory.others.isEmpty()) ""
                            else " The space also holds " + memory.others.joinToString(", ") + "'s."
                    } else "Nobody's agents in the space recall from what you know."),
                    ChiefType.small,
                    colors.textSecondary,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.Top) {
                    if (memory.inSpace) {
                        // Removing closes the sheet and then waits as an Undo hold keyed "memory"
                        // before it runs. Putting the memory in closes the sheet and launches at
                        // once.
                        ChiefButton(
                            onClick = {
                                done()
                                model.holds.hold(
                                    "Took your memory out of ${detail.name}",
                                    listOf("memory"),
                                ) { memorySheetClearMemory(model, room) }
                            },
                            kind = ButtonKind.SECONDARY,
                            true,
                            enabled = !model.acting,
                        ) { ChiefText("Remove your memory") }
                    } else {
                        ChiefButton(
                            onClick = {
                                done()
                                model.scope.launch { memorySheetSetMemory(model, room) }
                            },
                            kind = ButtonKind.SECONDARY,
                            true,
                            enabled = !model.acting,
                        ) { ChiefText("Put my memory here") }
                    }
                    ChiefButton(onClick = back, kind = ButtonKind.QUIET, true) { ChiefText("Back") }
                }
            }
        }
    }
}

/**
 * Closes the sheet before handing Chief a request that names the space and asks it to grant only
 * the caps it needs.
 */
fun bringSheetDraft(back: () -> Unit, onChat: (String) -> Unit, detail: SpaceDetail) {
    back()
    onChat(
        "Draft a cap built on the space " + detail.name +
            ", granting only the caps in it that it needs. Ask me what it should do, and for whom."
    )
}

// Save action of the name sheet: reads the typed name, closes the sheet, then saves.
fun nameSaved(
    dismiss: () -> Unit,
    model: SpacesModel,
    name: MutableState<String>,
    spaceId: String,
) {
    // The typed name is read before dismiss, and the coroutine saves that captured string rather
    // than reading the state later.
    val typed = name.value
    dismiss()
    model.scope.launch { saveSpaceName(model, spaceId, typed) }
}

// ── About ──────────────────────────────────────────────────────────────────────────
@Composable
fun AboutSheet(
    model: SpacesModel,
    spaceId: String,
    detail: SpaceDetail,
    dismiss: () -> Unit,
) {
    // Seeded once per space from detail.about, with an empty string when there is none.
    val text = remember(spaceId) { mutableStateOf(detail.about ?: "") }
    // The text is captured before dismissing and is saved untrimmed, so an emptied field saves an
    // empty about. The lambda returns Unit so it fits the primary action.
    val save = {
        val typed = text.value
        dismiss()
        model.scope.launch { model.saveAbout(typed, spaceId) }
        Unit
    }
    ChiefSheet(
        title = "What it's for",
        subtitle = "Everyone's agents read this",
        primary = SheetPrimary("Save", onClick = save),
        onDismiss = dismiss,
    ) {
        ChiefField(
            value = text.value,
            onValueChange = { text.value = it },
            placeholder = "Ship Chief: the web, the apps and the racks",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Tokens.Space.S5),
            style = ChiefType.body.at(15f),
        )
    }
}

// ── Tags ───────────────────────────────────────────────────────────────────────────
@Composable
fun TagsSheet(
    model: SpacesModel,
    spaceId: String,
    detail: SpaceDetail,
    dismiss: () -> Unit,
) {
    val colors = Chief.colors
    // Both fields are seeded once per space as comma-joined text. Both strings go to saveTags
    // exactly as typed.
    val tags = remember(spaceId) { mutableStateOf(detail.tags.joinToString(", ")) }
    val yourTags = remember(spaceId) {
        mutableStateOf(detail.yourTags.joinToString(", "))
    }
    ChiefSheet(
        title = "Tags",
        subtitle = detail.name,
        primary = SheetPrimary("Save", onClick = {
            val space = tags.value
            val yours = yourTags.value
            dismiss()
            model.scope.launch { saveTags(detail, space, model, spaceId, yours) }
            Unit
        }),
        onDismiss = dismiss,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = Tokens.Space.S5),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
        ) {
            // Only those who may set space tags can edit them. Others see existing space tags
            // read-only, and the line is hidden when there are none.
            if (detail.maySetSpaceTags) {
                SpaceTwoTone(
                    "Tags ",
                    "everyone in ${detail.name} sees these",
                    ChiefType.uiStrong.at(14f),
                )
                ChiefField(
                    value = tags.value,
                    onValueChange = { tags.value = it },
                    placeholder = "launch, clients",
                    modifier = Modifier.fillMaxWidth(),
                    style = ChiefType.body.at(15f),
                )
            } else if (detail.tags.isNotEmpty()) {
                // Space tags shown read-only to those who may not set them.
                ChiefText(
                    "Tags: ${detail.tags.joinToString(", ")}",
                    ChiefType.small,
                    colors.textSecondary,
                )
            }
            // Personal tags are editable only by someone in the space, whatever their rights over
            // the space's own tags.
            if (detail.inSpace) {
                SpaceTwoTone("Your tags ", "only you see these", ChiefType.uiStrong.at(14f))
                ChiefField(
                    value = yourTags.value,
                    onValueChange = { yourTags.value = it },
                    placeholder = "follow up",
                    modifier = Modifier.fillMaxWidth(),
                    style = ChiefType.body.at(15f),
                )
            }
        }
    }
}

// ── Discussions ────────────────────────────────────────────────────────────────────
fun spaceChosen(dismiss: () -> Unit, onOpen: (BoardScope) -> Unit, spaceId: String) {
    // Closes first, then opens the board scoped to the given space.
    dismiss()
    onOpen(BoardScope.Space(spaceId))
}

fun projectsChosen(onNavigate: (ManageSheet) -> Unit) {
    // Asks the caller to show the Projects sheet.
    onNavigate(ManageSheet.Projects)
}

// Closes the sheet first, then runs the follow-up.
fun dismissThen(dismiss: () -> Unit, onDone: () -> Unit) {
    dismiss()
    onDone()
}

// ── Share ──────────────────────────────────────────────────────────────────────────
fun shareChangeSelected(model: SpacesModel, spaceId: String, change: SpacesModel.ShareChange) {
    // Launches saveShareChange on the model's scope, so the caller returns before the change is
    // saved.
    model.scope.launch { saveShareChange(model, spaceId, change) }
}

private fun shareCopyAndMark(clipboard: ClipboardManager, link: String, copied: MutableState<Boolean>) {
    // Copies the link and marks the copy as done through the given state.
    clipboard.setText(AnnotatedString(link))
    copied.value = true
}

private fun shareStop(change: (SpacesModel.ShareChange) -> Unit) {
    change(SpacesModel.ShareChange.Stop)
}

// Letting someone in is held with Undo before it is sent.
private fun shareLetIn(model: SpacesModel, person: SpaceShareLink.Person, spaceId: String) {
    // The "asks:<id>" key hides this person in both ShareSheet and PeopleCard until letIn runs or
    // the hold is undone.
    model.holds.hold("Let ${person.name} in", listOf("asks:${person.id}")) {
        model.letIn(spaceId, person)
    }
}

private fun shareDecide(change: (SpacesModel.ShareChange) -> Unit, person: SpaceShareLink.Person) {
    // Declines the person through the given change, passing false to Decide.
    change(SpacesModel.ShareChange.Decide(person, false))
}

private fun shareMake(change: (SpacesModel.ShareChange) -> Unit) {
    change(SpacesModel.ShareChange.Make)
}

private fun logShare(ctx: Context, s: SpaceDetail, lines: List<SpaceLogLine>) {
    // Shares the log as CSV text from SpaceLogLine.csv through Android's send intent. The subject
    // and the chooser title both name the space.
    val i = Intent(Intent.ACTION_SEND).apply {
        type = "text/csv"
        putExtra(Intent.EXTRA_SUBJECT, "${s.name} log")
        putExtra(Intent.EXTRA_TEXT, SpaceLogLine.csv(lines))
    }
    ctx.startActivity(Intent.createChooser(i, "${s.name} log"))
}

@Composable
fun Decide(
    spaces: SpacesModel,
    title: String,
    subtitle: String,
    close: () -> Unit,
    approve: suspend () -> Unit,
    deny: suspend (String?) -> Unit,
    body: @Composable () -> Unit,
) {
    // A shared approve-or-deny sheet. The caller supplies the body, approve runs under an Undo
    // hold, and deny runs at once with an optional reason.
    val colors = Chief.colors
    // The reason is keyed on the title, so reviewing a differently titled item starts with an
    // empty reason.
    var reason by remember(title) { mutableStateOf("") }
    ChiefSheet(title, subtitle, close) {
        Column(
            modifier = Modifier.padding(horizontal = Tokens.Space.s5),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        ) {
            body()
            ChiefField(
                value = reason,
                onValueChange = { reason = it.take(500) },
                label = "Why not (they see this)",
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                ChiefButton(
                    onClick = {
                        close()
                        spaces.holds.hold("Approved $title") { approve() }
                    },
                    enabled = !spaces.acting,
                ) { ChiefText("Approve") }
                ChiefButton(
                    onClick = {
                        // An empty reason is sent as no reason.
                        val trimmed = reason.trim()
                        val why = if (trimmed.length <= 0) null else trimmed
                        close()
                        spaces.scope.launch { deny(why) }
                    },
                    kind = ButtonKind.SECONDARY,
                    enabled = !spaces.acting,
                ) { ChiefText("Deny") }
            }
            ChiefText("Approve gives access, so it waits 8 seconds with Undo.", ChiefType.small, colors.textMuted)
        }
    }
}

private fun labelledWords() = "a label and its words"

private fun discussionLineWords() = "words"

private fun discussionOpen(chats: ChatModel, spaceId: String, spaceName: String, onOpen: (Place) -> Unit) {
    // Opens the space by id and name in the chat model, then switches to conversations.
    chats.openSpace(spaceId, spaceName)
    onOpen(Place.CONVERSATIONS)
}

private fun discussionDescription(waiting: Int, name: String, labels: String, sem: SemanticsPropertyReceiver) {
    // Sets the spoken description, adding the waiting count only when it is positive. For example,
    // waiting 2 gives "<name>, <labels>, 2 waiting".
    sem.contentDescription = if (waiting > 0) "$name, $labels, $waiting waiting" else "$name, $labels"
}

private fun shareWordsDefault() = "words"

// Only an address with an @ is sent; the field is cleared once it is.
private fun inviteSend(model: SpacesModel, query: MutableState<String>, spaceId: String) {
    // The address is trimmed before the "@" check, and the query is cleared before the launch.
    val email = query.value.trim()
    if (email.contains("@")) {
        query.value = ""
        model.scope.launch { model.invite(spaceId, email) }
    }
}

private fun inviteSetQuery(query: MutableState<String>, text: String) {
    query.value = text
}

private fun KeyboardActionScope.inviteDone(send: () -> Unit) {
    send()
}

private fun inviteSendClick(send: () -> Unit) {
    send()
}

private fun inviteSetName(name: MutableState<String>, text: String) {
    name.value = text
}

private fun inviteContact(model: SpacesModel, contact: Contact, spaceId: String) {
    // Launches the contact invitation on the model's scope.
    model.scope.launch { model.inviteContact(contact, spaceId) }
}

@Composable
internal fun CapsCard(model: SpacesModel, space: String, detail: SpaceDetail, openSheet: (ManageSheet) -> Unit) {
    // Builds the "Caps here" card. Rows come in a fixed order: offers, unbuilt proposals and
    // requests the user may decide; then brought caps; then built caps; then the user's own
    // withdrawable proposals, offers and requests.
    val stack = detail.builtOn
    val pending = detail.proposals.filter { it.status == "pending" }
    // Each built cap's id, paired with the first pending proposal that shares its proxy.
    val onBuilt = stack.associate { s ->
        s.id to pending.firstOrNull { it.proxyId != null && it.proxyId == s.proxyId }
    }
    // Pending proposals not already shown on a built cap.
    val unbuilt = pending.filter { p -> onBuilt.values.none { it?.id == p.id } }
    // Requests and offers count only while they are waiting. Decided ones are not listed here.
    val requests = (model.requests[space] ?: emptyList()).filter { it.waiting }
    val offers = detail.offers.filter { it.waiting }

    // Each row carries its own key, so it moves as itself.
    val rows = buildList {
        offers.filter { it.mayDecide }.forEach { offer ->
            add(CardRow("offer:${offer.id}") {
                PageRow(
                    title = offer.capTitle,
                    status = ChiefStatus.WAITING_ON_YOU,
                    fix = RowFix("${SpaceWords.firstName(offer.by.name)} offers it", "Review") {
                        // Both the Review fix and a tap on the row open the review sheet with the
                        // offer's id.
                        openSheet(ManageSheet.Review(offer.id))
                    },
                    leading = { Icon(Icons.Outlined.Extension, contentDescription = null) },
                    onClick = { openSheet(ManageSheet.Review(offer.id)) },
                )
            })
        }
        unbuilt.filter { it.mayDecide }.forEach { p ->
            add(CardRow("proposal:${p.id}") { ProposalRow(model, p, null, openSheet) })
        }
        requests.filter { it.mayDecide }.forEach { request ->
            add(CardRow("request:${request.id}") {
                PageRow(
                    title = request.offerTitle ?: request.what,
                    status = ChiefStatus.WAITING_ON_YOU,
                    fix = RowFix("${SpaceWords.firstName(request.from.name)} asks for it", "Review") {
                        openSheet(ManageSheet.Review(request.id))
                    },
                    leading = { Icon(Icons.Outlined.Extension, contentDescription = null) },
                    onClick = { openSheet(ManageSheet.Review(request.id)) },
                )
            })
        }
        detail.caps.forEach { c ->
            add(CardRow("cap:${c.id}") { BroughtRow(model, space, detail, c) })
        }
        // A built cap with a paired proposal shows that proposal's row in its place. Otherwise it
        // shows the cap with its builtStatus.
        stack.forEach { s ->
            add(CardRow("built:${s.id}") {
                val proposal = onBuilt[s.id]
                if (proposal != null) {
                    ProposalRow(model, proposal, s, openSheet)
                } else {
                    PageRow(
                        s.title, "Built on this space", builtStatus(s),
                        leading = { Icon(Icons.Outlined.Extension, contentDescription = null) },
                    )
                }
            })
        }
        // A proposal the user may neither decide nor withdraw gets no row of its own.
        unbuilt.filter { !it.mayDecide && it.mayWithdraw }.forEach { p ->
            add(CardRow("proposal:${p.id}") { ProposalRow(model, p, null, openSheet) })
        }
        offers.filter { !it.mayDecide && it.mayWithdraw }.forEach { offer ->
            add(CardRow("offer:${offer.id}") {
                PageRow(
                    title = offer.capTitle,
                    status = ChiefStatus.WAITING_ON,
                    who = "an admin",
                    fix = RowFix("Offered by you", "Withdraw") { model.scope.launch { model.decide(offer, SpaceDecision.WITHDRAW) } },
                    leading = { Icon(Icons.Outlined.Extension, contentDescription = null) },
                )
            })
        }
        requests.filter { !it.mayDecide && it.mayWithdraw }.forEach { r ->
            add(CardRow("request:${r.id}") {
                PageRow(
                    title = r.offerTitle ?: r.what,
                    status = ChiefStatus.WAITING_ON,
                    who = SpaceWords.firstName(r.to.name),
                    fix = RowFix("Asked by you", "Withdraw") { model.scope.launch { model.withdraw(r) } },
                    leading = { Icon(Icons.Outlined.Extension, contentDescription = null) },
                )
            })
        }
    }
    // Only someone in the space gets the "Bring a cap" link and the empty-state line. For anyone
    // else, an empty Caps card is left out by Card.
    Card(
        model, "Caps here", rows,
        more = if (detail.inSpace) "Bring a cap" to { openSheet(ManageSheet.Bring) } else null,
        filled = if (detail.inSpace) {
            {
                CardEmptyLine(
                    "No caps here yet",
                    linkWords = "Bring a cap",
                    onLink = { openSheet(ManageSheet.Bring) },
                )
            }
        } else null,
    )
}

@Composable
fun ProposalRow(
    model: SpacesModel,
    proposal: SpaceProposal,
    cap: SpaceBuiltCap?,
    push: (ManageSheet) -> Unit,
) {
    // A proposal shown under a cap has to be about that same cap.
    pre(cap == null || cap.proxyId == proposal.proxyId) { "on the cap it changes" }
    // On a built cap the cap's title is shown; otherwise the proposal's own title.
    val title = cap?.title ?: proposal.title
    // A proposal the user may decide opens the review sheet. Any other proposal is shown as
    // waiting on an admin, with a Withdraw fix that launches withdrawProposal at once.
    if (proposal.mayDecide) {
        PageRow(
            title = title,
            status = ChiefStatus.WAITING_ON_YOU,
            fix =
                RowFix("Proposed by " + SpaceWords.firstName(proposal.by.name), "Review") {
                    push(ManageSheet.Review(proposal.id))
                },
            leading = { Icon(Icons.Outlined.Extension, contentDescription = null) },
            onClick = { push(ManageSheet.Review(proposal.id)) },
        )
    } else {
        PageRow(
            title = title,
            status = ChiefStatus.WAITING_ON,
            who = "an admin",
            fix =
                RowFix("Proposed by you", "Withdraw") {
                    model.scope.launch { withdrawProposal(model, proposal) }
                },
            leading = { Icon(Icons.Outlined.Extension, contentDescription = null) },
        )
    }
}

/**
 * Only "active" has no status. "expired" maps to EXPIRED, and every other state, including unknown
 * ones, maps to STOPPED.
 */
fun builtStatus(cap: SpaceBuiltCap): ChiefStatus? =
    when (cap.state) {
        "active" -> null
        "expired" -> ChiefStatus.EXPIRED
        else -> ChiefStatus.STOPPED
    }

/**
 * A cap someone in the Space brought.
 */
@Composable
fun BroughtRow(
    model: SpacesModel,
    tab: String,
    detail: SpaceDetail,
    cap: SpaceCap,
) {
    // The checks run in order. An expired cap reads EXPIRED even if it also has a problem, any
    // other non-active state reads STOPPED, and only an active cap with a problem reads FAILED.
    val status =
        when {
            cap.state == "expired" -> ChiefStatus.EXPIRED
            cap.state != "active" -> ChiefStatus.STOPPED
            cap.problem != null -> ChiefStatus.FAILED
            else -> null
        }

    val menu =
        listOfNotNull(
            if (detail.manages && cap.state == "active" && cap.supportsProgramCalls) {
                MenuAction(if (cap.callable) "Stop caps calling it" else "Let caps call it") {
                    model.scope.launch { model.setCallable(tab, cap, !cap.callable) }
                }
            } else {
                null
            },
            if (cap.mayChangeGuests) {
                MenuAction(if (cap.guestsOk) "Stop guests using it" else "Guests too") {
                    model.scope.launch { model.setGuestsOk(tab, cap, !cap.guestsOk) }
                }
            } else {
                null
            },
            if (cap.canRemove) {
                // "Take it out" is marked as a danger action. The removal waits under the
                // "cap:<id>" key, which is the cap row's own key, so the row disappears until
                // takeOut runs or the hold is undone.
                MenuAction("Take it out", true) {
                    // The removal waits in the undo holds before it runs.
                    model.holds.hold("Took ${cap.title} out of ${detail.name}", listOf("cap:${cap.id}")) {
                        model.takeOut(tab, cap)
                    }
                }
            } else {
                null
            },
        )

    PageRow(
        title = cap.title,
        status = status,
        subtitle = if (status == ChiefStatus.FAILED) "Not working: ${cap.problem}" else capLine(cap),
        who =
            cap.broughtBy.name
                .takeIf { status == ChiefStatus.STOPPED && !cap.yours }
                ?.let { SpaceWords.firstName(it) },
        menu = menu,
        menuTitle = if (menu.isEmpty()) null else SpaceWords.whose(cap.broughtBy.name, cap.yours),
        leading = { PersonAvatar(cap.broughtBy.name, cap.broughtBy.picture, cap.yours, 32.dp) },
    )
}
