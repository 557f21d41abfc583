/*
 * Runs the spaces screen: it picks one view from the spaces model's state and, for the default
 * list, merges local summaries with server management rows. SpacesPlace chooses between a review,
 * the new-space form, a memory question, one chosen space's settings and the list. The list body
 * filters everything by the org choice, then by query, cap and tag. Two effects keep the data
 * fresh: a refresh each time the model connects, and a management read after a short wait whenever
 * the filter or project epoch changes. KeepNewSpaceOpen saves whether the new-space form was open,
 * so that it can reopen after the screen is restored.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.ManagedSpace
import ai.selrira.chief.client.places.SpaceInvitation
import ai.selrira.chief.client.places.SpaceManagementSection
import ai.selrira.chief.client.places.SpaceTagChip
import ai.selrira.chief.client.places.SpaceTagScope
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.KeyboardActions
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatJsonWords
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.places.chat.UndoNote
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.shell.LocalOrgChoice
import ai.selrira.chief.shell.OrgScopeNote
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlaceAction
import ai.selrira.chief.shell.PlacePage
import ai.selrira.chief.shell.RowOrgMark
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefStatus
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.EmptyAction
import ai.selrira.chief.theme.ManageChip
import ai.selrira.chief.theme.ManageChips
import ai.selrira.chief.theme.ManageColumn
import ai.selrira.chief.theme.ManageEmptyLine
import ai.selrira.chief.theme.ManageEmptyPanel
import ai.selrira.chief.theme.ManageLink
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageMore
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.NeedsYouAnswers
import ai.selrira.chief.theme.PageRow
import ai.selrira.chief.theme.StartWay
import ai.selrira.chief.theme.Tokens.Border
import ai.selrira.chief.theme.Tokens.Size
import ai.selrira.chief.theme.Tokens.Space
import ai.selrira.chief.theme.WaysToStart

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Create, join, and manage the spaces you belong to. */
@Composable
fun SpacesPlace(chat: ChatModel) {
    val c = Chief.colors
    val spaces = chat.spaces
    // The effect restarts whenever `connected` changes, so it refreshes each time the model
    // becomes connected and does nothing when it drops.
    LaunchedEffect(spaces.connected) {
        if (spaces.connected) spaces.refresh()
    }
    // A change to either key cancels the running effect and starts it again, so the delay works as
    // a debounce. If the filter changes twice within 180 ms, only the second change reaches
    // readManagement.
    LaunchedEffect(spaces.managementFilter, spaces.projectEpoch) {
        delay(180)
        spaces.readManagement()
    }
    val scroll = rememberScrollState()
    Box(
        Modifier.fillMaxSize().background(c.bg),
        contentAlignment = Alignment.TopStart,
    ) {
        val chosen = spaces.chosen
        val askOpen = spaces.askOpen
        val review = spaces.review
        val reviewEditing = spaces.reviewEditing
        // A review id can be set while `review` itself is still null; in that case neither review
        // branch matches and the screen falls through to the branches below.
        val remembering = spaces.reviewId != null
        // The order of the branches sets which view wins when several states are set at once. For
        // example, with both `newSpaceOpen` and `chosen` set, the new-space form shows and the
        // chosen space's settings do not.
        when {
            remembering && review != null && reviewEditing != null -> {
                // Editing a review reuses the create form with its draft
                NewSpaceView(chat, review, reviewEditing)
            }

            remembering && review != null -> {
                SpaceReviewView(chat)
            }

            spaces.newSpaceOpen -> {
                NewSpaceView(chat)
            }

            askOpen != null -> {
                SpaceMemoryAskView(spaces, askOpen)
            }

            chosen != null -> {
                // The back handler is only composed while a space is chosen, so back clears the
                // choice and returns to the list.
                BackHandler { spaces.choose(null) }
                SpaceManageView(chat, chosen, { spaces.choose(null) })
            }

            else -> {
                // Joining shows the link field at the top of the list
                var joining by rememberSaveable { mutableStateOf(false) }
                PlacePage(
                    place = Place.SPACES,
                    action = PlaceAction("Add a space", ChiefIcon.PLUS) { spaces.openNew() },
                    state = scroll,
                    more = listOf(PlaceAction("Join with a link", ChiefIcon.LINK) { joining = true }),
                ) {
                    SpacesListBody(chat, joining) { joining = it }
                }
            }
        }
    }
}

/** One row in the list of your spaces. */
@Composable
private fun SpaceRow(
    chat: ChatModel,
    row: SpaceListRow,
) {
    val spaces = chat.spaces
    val openPlace = LocalOpenPlace.current
    // Tapping the row opens the space's settings, while the "Open" button below opens its
    // conversation instead.
    val open = { spaces.choose(row.id) }
    val org = spaces.orgOf(row.id)
    PageRow(
        title = row.name,
        subtitle = row.line,
        status = if (row.waiting > 0) ChiefStatus.WAITING_ON_YOU else null,
        leading = if (org?.mark != null) {
            {
                RowOrgMark(
                    org,
                )
            }
        } else {
            null
        },
        onClick = open,
        action = if (row.justYou) {
            {
                ChiefButton(
                    {
                        chat.openSpace(row.id)
                        openPlace(Place.CONVERSATIONS)
                    },
                    ButtonKind.QUIET,
                    true,
                ) { ChiefText("Open", ChiefType.ui, Chief.colors.accent) }
            }
        } else {
            null
        },
    )
}

/** The list of your spaces, with filters, invitations and ways to start. */
@Composable
private fun SpacesListBody(
    chat: ChatModel,
    joining: Boolean,
    setJoining: (Boolean) -> Unit,
) {
    val c = Chief.colors
    val spaces = chat.spaces
    val choice = LocalOrgChoice.current
    // With no org choice every id passes; otherwise `keeps` decides from the space's org, which
    // can be null.
    val inScope: (String) -> Boolean = { id -> choice == null || choice.keeps(spaces.orgOf(id)) }
    val rows = rows(spaces).filter { inScope(it.id) }
    ManageColumn(
        Modifier.animateContentSize(),
    ) {
        OrgScopeNote()
        UndoNote(chat)
        // A notice from the last chat action
        chat.notice?.let { line ->
            ChatNote(
                words = line,
                action = "Done",
                onAction = { chat.notice = null },
            )
        }
        // A notice from the last space action
        spaces.notice?.let { line ->
            ChatNote(
                words = line,
                action = "Done",
                onAction = { spaces.notice = null },
            )
        }
        // Invitations sit at the top of the list
        spaces.invitations.forEach { invitation ->
            SpaceInvitationLine(
                spaces = spaces,
                invitation = invitation,
            )
        }
        if (joining) JoinWithLink(spaces) { setJoining(false) }
        ChiefField(
            value = spaces.managementQuery,
            onValueChange = { spaces.managementQuery = it.take(200) },
            placeholder = "Find a space",
            modifier = Modifier.fillMaxWidth(),
        )
        if (spaces.managementCaps.isNotEmpty()) {
            // If no cap is selected, or the selected id is not among the caps, the label falls
            // back to "All caps".
            val selected = spaces.managementCaps.firstOrNull {
                it.id == spaces.managementCapId
            }?.title ?: "All caps"
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ChiefText(selected, ChiefType.small, c.textSecondary)
                ManageMore(
                    actions =
                        buildList {
                            add(
                                MenuAction("All caps") { spaces.managementCapId = null },
                            )
                            spaces.managementCaps.forEach { cap ->
                                add(
                                    MenuAction(cap.title) { spaces.managementCapId = cap.id },
                                )
                            }
                        },
                    moreLabel = "Filter spaces by cap",
                )
            }
        }
        // A null `managementRows` means there is no management result to show, so the list falls
        // back to the local rows and their tag chips.
        val remote = spaces.managementRows
            ?.filter { inScope(it.id) }
        val tags = if (remote == null) spaces.tagChips else spaces.managementTags
        // The "All" chip counts the server rows when they exist, and the local rows otherwise.
        if (tags.isNotEmpty()) TagFilters(spaces, tags, remote?.size ?: rows.size)
        spaces.managementError?.let { failed ->
            ChatNote(
                words = failed,
                tone = NoteTone.WARN,
                action = "Try again",
                onAction = { spaces.scope.launch { spaces.readManagement() } },
            )
        }
        val spacesState = spaces.listState
        val currentTag = spaces.tag
        // Server rows take priority: the load-state branches below apply only while there are
        // none.
        when {
            remote != null -> {
                ManagedSpaceRows(
                    chat = chat,
                    rows =
                        remote.filter {
                            // A space that is being archived drops out at once, unless it is
                            // already in the archived section or still has something waiting on
                            // you.
                            it.section ==
                                SpaceManagementSection.ARCHIVED ||
                                it.waiting >
                                0 ||
                                !chat.isArchiving(it)
                        },
                )
            }
            // A failed load is shown only when there are no local rows; rows that are already
            // listed stay up instead of the error.
            spacesState is SpacesModel.LoadState.Failed && rows.isEmpty() -> {
                ChatNote(
                    words = spacesState.words,
                    tone = NoteTone.WARN,
                    action = "Try again",
                    onAction = { spaces.scope.launch { spaces.refresh() } },
                )
            }

            (
                spacesState is SpacesModel.LoadState.Loading ||
                    spacesState is SpacesModel.LoadState.Idle
            ) && rows.isEmpty() -> {
                ChatProgress("Reading your spaces…", Modifier.padding(vertical = Space.s4))
            }

            // When a tag filter empties the list, the line offers to clear the tag rather than
            // showing the empty panel.
            rows.isEmpty() && currentTag != null -> {
                ManageEmptyLine(
                    words = "No spaces tagged $currentTag.",
                    action = EmptyAction("Clear", ButtonKind.SECONDARY) {
                        spaces.scope.launch { spaces.chooseTag(null) }
                    },
                )
            }

            // The empty panel needs the invitations to be empty too. With invitations and no rows,
            // no branch matches and only the invitations above show.
            rows.isEmpty() &&
                spaces.invitations.isEmpty() -> {
                // With no spaces, offer ways to start
                val empty = Place.SPACES.empty
                ManageEmptyPanel(empty.title, empty.message) {
                    ChiefButton({ spaces.openNew() }, ButtonKind.SECONDARY, true) {
                        ChiefText("Add a space", ChiefType.ui, Chief.colors.accent)
                    }
                    ChiefButton({ setJoining(true) }, ButtonKind.QUIET, true) {
                        ChiefText("Join with a link", ChiefType.ui, Chief.colors.accent)
                    }
                }
                WaysToStart(
                    listOf(
                        StartWay(
                            ChiefIcon.SPACE,
                            "Start from a preset",
                            "A project with someone, your household, a client or guest",
                        ) { spaces.openNew() },
                        StartWay(
                            ChiefIcon.LINK,
                            "Join with a link",
                            "Paste a space's link someone sent you",
                        ) { setJoining(true) },
                    ),
                )
            }

            rows.isNotEmpty() -> {
                ManageSection("Your spaces", rows.size) {
                    rows.forEach { row -> SpaceRow(chat, row) }
                }
                // What a space holds: a conversation, a memory, agents and caps
                ChiefText(
                    "Every space has a conversation and a memory of its own. " +
                        "Members bring caps, and their agents use them under their own names.",
                    ChiefType.small,
                    c.textMuted,
                )
            }
        }
    }
}

/** A space ready for the list: its line and what it needs from you. */
@Stable
private data class SpaceListRow(
    val id: String,
    val name: String,
    val line: String,
    val waiting: Int,
    val justYou: Boolean = false,
)

/**
 * Builds the list rows from the model's summaries, then adds spaces known only from the counts.
 * Each id appears once, in the order of first appearance.
 */
private fun rows(model: SpacesModel): List<SpaceListRow> {
    val seen = mutableSetOf<String>()
    val list = mutableListOf<SpaceListRow>()
    for (s in model.summaries) {
        // `add` returns false for an id already seen, so the first summary for an id wins and
        // later duplicates are skipped.
        if (!seen.add(s.id)) continue
        val admin = s.role == "admin"
        val row = model.row(s.id)
        // A missing detail row counts as activity, so a space without a detail row is never
        // treated as "just you".
        val hasActivity = row == null ||
            row.discussions.isNotEmpty() ||
            row.tally.lastAt != null ||
            row.mainChat.lastAt != null
        // The people count must be exactly 1; a null count fails the comparison. The space must
        // also be made by you as admin and have no activity.
        val justYou = (s.people == 1) && admin &&
            s.origin == "made" && !hasActivity
        // A space you run is only noted when you are also admin; `runs == true` without admin
        // gives no note.
        val run = when {
            s.runs == true && admin -> " · you run it"
            s.runs == false && s.runBy != null -> " · run by ${s.runBy}"
            else -> ""
        }
        val line = if (justYou) {
            "Just you so far · you run it"
        } else {
            // When `people` is null, the member list size stands in, so spaceLine always receives
            // a count here.
            val people = s.people ?: s.members.size
            spaceLine(
                people = people,
                run = run.removePrefix(" · ").ifEmpty { null },
                told = null,
            )
        }
        list += SpaceListRow(
            id = s.id,
            name = s.name,
            line = line,
            waiting = row?.manageWaiting ?: 0,
            justYou = justYou,
        )
    }
    // Spaces only in the counts still list, unless a tag filter is on
    for (space in if (model.tag == null) {
        model.counts?.spaces ?: emptyList()
    } else {
        emptyList()
    }) {
        // An id already taken from the summaries is not listed a second time.
        if (!seen.add(space.id)) continue
        list +=
            SpaceListRow(
                id = space.id,
                name = space.name,
                line = spaceLine(null, null, null),
                waiting = space.manageWaiting,
            )
    }
    val rows = list.toList()
    /**
     * The seen set makes this hold: every id is added at most once.
     */
    check(ContractKind.POSTCONDITION, rows.map { it.id }.toSet().size == rows.size) {
        "each space once"
    }
    return rows
}

/** One line about a space: its people, then any further notes. */
private fun spaceLine(
    people: Int?,
    run: String?,
    told: String?,
): String {
    // The non-null parts are joined with " · ". For example, 1 person with no notes gives "Just
    // you", 4 people and the told note "active x" give "4 people · active x", and all-null input
    // gives "A space".
    val words =
        listOfNotNull(
            people?.let { if (it == 1) "Just you" else "$it people" },
            run,
            told,
        ).ifEmpty { listOf("A space") }.joinToString(" · ")
    check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "words" }
    return words
}

/** Tag chips that filter the list. */
@Composable
private fun TagFilters(
    model: SpacesModel,
    tags: List<SpaceTagChip>,
    totalCount: Int,
) {
    // The current tag is lowercased, so the selection matches chips regardless of letter case.
    val current = model.tag?.lowercase()
    ManageChips(
        chips =
            buildList {
                add(
                    ManageChip(
                        title = "All",
                        count = if (current == null) totalCount else null,
                        selected = current == null,
                        onClick = { model.scope.launch { model.chooseTag(null) } },
                    ),
                )
                tags.forEach { tag ->
                    val mine =
                        tag.scope == SpaceTagScope.MINE
                    add(
                        ManageChip(
                            title = tag.tag,
                            count = tag.spaceIds.size.takeIf { it > 0 },
                            selected = current == tag.tag.lowercase(),
                            icon = if (mine) ChiefIcon.LOCK else null,
                            described =
                                if (mine) {
                                    "Your tag: ${tag.tag}"
                                } else {
                                    null
                                },
                            onClick = { model.scope.launch { model.chooseTag(tag.tag) } },
                        ),
                    )
                }
            },
        modifier =
            Modifier.semantics {
                contentDescription = "Filter spaces by tag"
            },
    )
}

@Composable
private fun ManagedSpaceRows(
    chat: ChatModel,
    rows: List<ManagedSpace>,
) {
    val spaces = chat.spaces
    val c = Chief.colors
    // Holds the ids of collapsed groups as a saveable list, so collapsing survives a restore.
    val collapsed = rememberSaveable { mutableStateOf(listOf<String>()) }
    // Whether the archived spaces, other than recent ones, are expanded.
    var archived by rememberSaveable { mutableStateOf(false) }
    if (rows.isEmpty()) {
        // With any query, cap or tag active, an empty result offers to clear the filters;
        // otherwise it offers to add a space.
        if (
            spaces.managementQuery.isNotBlank() ||
            spaces.managementCapId != null || spaces.tag != null
        ) {
            ManageEmptyLine(
                "No spaces match.",
                EmptyAction(
                    "Clear filters",
                    ButtonKind.SECONDARY,
                ) {
                    // The query and cap are cleared at once, while the tag is cleared through the
                    // model's suspend call.
                    spaces.managementQuery = ""
                    spaces.managementCapId = null
                    spaces.scope.launch { spaces.chooseTag(null) }
                },
            )
        } else {
            ManageEmptyLine(
                "No spaces yet.",
                EmptyAction(
                    "Add a space",
                    ButtonKind.SECONDARY,
                ) { spaces.openNew() },
            )
        }
    } else {
        // Sections are drawn in the enum's declaration order, and empty sections are skipped.
        SpaceManagementSection.entries.forEach { section ->
            val group = rows.filter { it.section == section }
            if (group.isEmpty()) return@forEach
            if (section == SpaceManagementSection.ARCHIVED) {
                // Spaces you archived recently get their own section, while the rest sit behind a
                // toggle link with their count.
                val (archivedByYou, archivedByAction) = group.partition { chat.isRecentArchive(it) }
                if (archivedByYou.isNotEmpty()) {
                    ManageSection("Recently archived", archivedByYou.size) {
                        ManageList(archivedByYou, ManagedSpace::id) { managed ->
                            ManagedSpaceRow(chat, managed)
                        }
                    }
                }
                if (archivedByAction.isNotEmpty()) {
                    ManageLink(
                        words = "Archived · ${archivedByAction.size}",
                        onClick = { archived = !archived },
                    )
                    // A typed query reveals the archived list even while it is collapsed, so
                    // search matches are not hidden.
                    if (archived || spaces.managementQuery.isNotBlank()) {
                        ManageList(archivedByAction, ManagedSpace::id) { managed ->
                            ManagedSpaceRow(chat, managed)
                        }
                    }
                }
                return@forEach
            }
            ManageSection(section.title, group.size) {
                // Rows are grouped by group id; ungrouped rows share the null key but are drawn on
                // their own below.
                val byRun = group.groupBy { it.group?.id }
                group.forEach { space ->
                    val run = space.group ?: return@forEach ManagedSpaceRow(chat, space)
                    val rows = byRun[run.id].orEmpty()
                    // Only the first member of a group draws the group's link and list, so each
                    // group appears once, at its first member's position.
                    if (rows.firstOrNull()?.id != space.id) return@forEach
                    // A group is closed when its id is in the collapsed list; the link adds or
                    // removes that id.
                    val closed = run.id in collapsed.value
                    ManageLink(
                        words = run.title,
                        onClick = {
                            collapsed.value =
                                if (closed) {
                                    collapsed.value - run.id
                                } else {
                                    collapsed.value + run.id
                                }
                        },
                    )
                    if (!closed) {
                        ManageList(rows, ManagedSpace::id) { row ->
                            ManagedSpaceRow(chat, row)
                        }
                    }
                }
            }
        }
    }
    // "Show more" appears whenever the model has a next page, including when the current rows are
    // empty.
    if (spaces.managementNext != null) {
        ChiefButton({ spaces.scope.launch { spaces.readMoreManagement() } }, ButtonKind.SECONDARY, true) {
            ChiefText("Show more", ChiefType.ui, Chief.colors.accent)
        }
    }
}

/** One managed space, with its menu of space actions. */
@Composable
private fun ManagedSpaceRow(
    chat: ChatModel,
    row: ManagedSpace,
) {
    val openPlace = LocalOpenPlace.current
    // Tapping the row opens settings; opening the conversation also switches to the conversations
    // place.
    val settings = { chat.spaces.choose(row.id) }
    val open = {
        chat.openSpace(row.id)
        openPlace(Place.CONVERSATIONS)
    }
    val archived = row.section == SpaceManagementSection.ARCHIVED
    val canArchive = row.archiveSpaceId != null
    // The line joins the people count, the standing and the last activity, for example "3 people ·
    // <standing> · active <stamp>".
    val line = spaceLine(
        row.people,
        row.standing,
        row.lastAt?.let { "active " + ChatJsonWords.stamp(it) },
    )
    PageRow(
        title = row.name,
        subtitle = line,
        status = if (!archived && row.manageWaiting > 0) ChiefStatus.WAITING_ON_YOU else null,
        menu = buildList {
            if (row.mayOpen) add(MenuAction("Open conversation") { open() })
            add(MenuAction("Space settings") { settings() })
            // Archive and Restore both need an archive id, and the archived flag decides which one
            // the menu offers.
            if (canArchive && !archived) add(MenuAction("Archive for me") { chat.archive(row) })
            if (canArchive && archived) add(MenuAction("Restore") { chat.restore(row) })
        },
        action = if (!archived && row.mayInvite && row.people == 1 && row.lastAt == null) {
            {
                ChiefButton(open, ButtonKind.QUIET, true) {
                    ChiefText("Open", ChiefType.ui, Chief.colors.accent)
                }
            }
        } else {
            null
        },
        leading = if (row.org?.mark != null) {
            {
                RowOrgMark(row.org)
            }
        } else {
            null
        },
        onClick = settings,
    )
}

@Composable
private fun JoinWithLink(
    spaces: SpacesModel,
    close: () -> Unit,
) {
    var link by remember { mutableStateOf("") }
    // Blank input does nothing. Otherwise the field is cleared and closed right away while the
    // join runs in the model's scope.
    val join = {
        val text = link.trim()
        if (text.isNotEmpty()) {
            link = ""
            spaces.scope.launch { spaces.join(text) }
            close()
        }
    }
    ManageSection("Join with a link") {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            ChiefField(
                value = link,
                onValueChange = { link = it.take(2000) },
                placeholder = "Paste a space's link",
                modifier = Modifier.weight(1f),
                keyboardOptions =
                    KeyboardOptions(
                        imeAction = ImeAction.Go,
                        autoCorrectEnabled = false,
                        keyboardType =
                            KeyboardType.Uri,
                    ),
                keyboardActions = KeyboardActions(onGo = { join() }),
                style = ChiefType.body.at(14f),
            )
            // The button stays disabled for blank input and while the model is acting.
            ChiefButton({ join() }, ButtonKind.SECONDARY, true, enabled = link.isNotBlank() && !spaces.acting) {
                ChiefText("Join", ChiefType.ui, Chief.colors.accent)
            }
            ChiefButton(close, ButtonKind.QUIET, true) {
                ChiefText("Cancel", ChiefType.ui, Chief.colors.accent)
            }
        }
    }
}

@Composable
private fun SpaceInvitationLine(
    spaces: SpacesModel,
    invitation: SpaceInvitation,
) {
    // Who invited you, with their org when it differs
    val who = when {
        invitation.invitedBy != null && invitation.from != null &&
            invitation.invitedBy != invitation.from -> {
            "${invitation.invitedBy} of ${invitation.from}"
        }

        invitation.invitedBy != null -> {
            invitation.invitedBy
        }

        else -> {
            invitation.from ?: "Someone"
        }
    }
    NeedsYouAnswers(
        title = "$who invited you to ${invitation.spaceName}",
        subtitle = invitation.about,
    ) {
        // Both answers are disabled while the model is acting, so one invitation cannot be
        // answered twice at once.
        ChiefButton(
            onClick = { spaces.scope.launch { spaces.accept(invitation) } },
            compact = true,
            enabled = !spaces.acting,
        ) {
            ChiefText("Accept", ChiefType.ui, Chief.colors.bg)
        }
        ChiefButton(
            { spaces.scope.launch { spaces.decline(invitation) } },
            ButtonKind.SECONDARY,
            true,
            enabled = !spaces.acting,
        ) {
            ChiefText("Decline", ChiefType.ui, Chief.colors.accent)
        }
    }
}

/** One tag chip; a lock marks your own tags. */
@Composable
fun TagChip(
    words: String,
    mine: Boolean,
    selected: Boolean,
    choose: () -> Unit,
) {
    // A chip must have words; empty words break the precondition.
    pre(words.isNotEmpty()) { "a chip has words" }
    val c = Chief.colors
    // The outer row keeps the minimum touch height and carries the click and the semantics, while
    // the inner pill can be drawn shorter.
    Row(
        Modifier
            .heightIn(min = Size.target)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = choose)
            .semantics {
                contentDescription =
                    if (mine) {
                        "Your tag: $words"
                    } else {
                        words
                    }
                // Selection is exposed to accessibility services as well as shown by the pill's
                // colours.
                this.selected = selected
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier
                .heightIn(min = 30.dp)
                .background(
                    if (selected) c.accentSoft else c.surface,
                    CircleShape,
                )
                .border(Border.hairline, if (selected) c.accentLine else c.line, CircleShape)
                .padding(horizontal = Space.s3),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            val tint = if (selected) c.text else c.textSecondary
            if (mine) ChiefIconView(ChiefIcon.LOCK, tint, 12.dp)
            ChiefText(words, (if (selected) ChiefType.uiStrong else ChiefType.ui).at(13f), tint, maxLines = 1)
        }
    }
}

/** Keeps the new-space form open when the screen is restored. */
@Composable
fun KeepNewSpaceOpen(
    spaces: SpacesModel,
    show: () -> Unit,
) {
    // Saveable, so the code survives a restore even though the model's state may not.
    var opening by rememberSaveable { mutableStateOf(0) } // 0 closed, 1 open, 2 opened from chat
    LaunchedEffect(Unit) {
        // On first composition after a restore, a saved open state with the model's form closed
        // reopens the form, with the chat flag taken from code 2, and then calls `show`.
        if (opening != 0 && !spaces.newSpaceOpen) {
            spaces.openNew(opening == 2)
            show()
        }
    }
    // Mirrors the model into the saved code each time the form opens, closes or changes where it
    // was opened from.
    LaunchedEffect(spaces.newSpaceOpen, spaces.newSpaceFromChat) {
        opening =
            if (!spaces.newSpaceOpen) {
                0
            } else if (spaces.newSpaceFromChat) {
                2
            } else {
                1
            }
    }
}
