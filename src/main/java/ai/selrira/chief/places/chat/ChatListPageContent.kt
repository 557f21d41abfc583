/*
 * Builds the chat list as one lazy column: a fixed header and chats block first, then, once the
 * model holds a directory, a run of sections read from ChatModel (waiting, pinned, groups, spaces,
 * people and agents, same-domain, guests, invitations, archived), then a footer. Most sections
 * follow one pattern: collect fold news for their rows, derive the fold from the model, emit a
 * header whose toggle calls back into the model, and emit rows only while the fold is not false. A
 * non-null search (findWords) forces folds open and stops quiet rows from hiding behind "more"
 * toggles. The undo snackbar is placed after the column, so it draws over it at the box's bottom
 * edge.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectorySectionKey
import ai.selrira.chief.client.places.SameDomainSection
import ai.selrira.chief.guard.LazyColumn
import ai.selrira.chief.shell.OrgChoice
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.HeldAllows
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.UndoSnackbar

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.unit.dp

/**
 * The content of the chat list's pull-to-refresh box: the sectioned roster, with the undo
 * snackbar for sidebar holds laid over its bottom edge.
 */
@Composable
internal fun BoxScope.ChatListPageContent(
    chat: ChatModel,
    newOpen: MutableState<Boolean>,
    colors: Palette,
    chooseNew: (Kind) -> Unit,
    orgChoice: OrgChoice?,
    openPlace: (Place) -> Unit,
    discussingIn: MutableState<DiscussionSpace?>,
) {
    // Items appear on screen in the order they are emitted below, so moving a block reorders the
    // sections.
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item { SheetHeader() }
        item { ChatListItemContent(chat, newOpen, colors)(this) }
        val listState = chat.listState
        val directory = chat.directory
        // A failed load with no directory to fall back on shows no rows.
        if (listState !is ChatModel.ListState.Failed || directory != null) {
            // With no directory yet, only a loading section sits between the chats block and the
            // footer.
            if (directory == null) {
                item { ChatListLoadingRow() }
            } else {
                // Any non-null findWords counts as a search, whatever its contents.
                val searching = chat.findWords != null
                // While a search runs every section stays unfolded; null stands for that
                // search-forced state, apart from the section's own fold.
                fun sectionFold(key: String, default: Boolean = false): Boolean? {
                    // Callers treat only false as folded, so both true and the search-forced null
                    // let rows render.
                    return if (searching) null else chat.sectionOpen(key, default = default)
                }
                val waiting = chat.waitingShown
                if (waiting.shows) {
                    // The fold is read only once the bucket is known. Before that the header gets
                    // null, and the primer branch below wins over any rows.
                    val waitingOpen = if (waiting.known) sectionFold("waiting") else null
                    // Stable string keys let the LazyColumn keep item state across recompositions.
                    // Keys must be unique within the whole column, which is why each section
                    // prefixes its own.
                    item(key = "waiting") {
                        WaitingHeader(waiting, open = waitingOpen, onToggle = { chat.toggleWaiting() })
                    }
                    // Until the bucket is known a placeholder stands in for its rows.
                    if (!waiting.known) item(key = "waiting-cold") {
                        BucketPrimer(chat)
                    } else if (waitingOpen != false) {
                        items(waiting.rows, key = { "w-${it.place.key}" }) { row ->
                            WaitingRow(chat, row) { chat.openWaiting(row) }
                        }
                        // The "all" note trails the rows and shows only while they are shown.
                        if (waiting.all) item(key = "waiting-all") {
                            WaitingAllNote(waiting)
                        }
                    }
                }
                val pinned = chat.pinnedRows
                // During a search the pinned section vanishes when nothing pinned matches. Outside
                // a search its header shows even with no pinned rows, and any() on an empty list
                // then makes the default false.
                if (pinned.isNotEmpty() || !searching) {
                    val pinnedNews = pinned.map { chat.foldNews(it) }
                    // The section defaults to open when at least one pinned row's fold news is
                    // open. For example, three pinned rows with one open fold give a default of
                    // true.
                    val pinnedOpen = sectionFold(key = "pinned", default = pinnedNews.any { it.open })
                    item(key = "pinned") {
                        PinnedHeader(
                            open = pinnedOpen,
                            onToggle = { chat.toggleFold("pinned") },
                            news = pinnedNews,
                        )
                    }
                    // Rows render for true or null (search) folds.
                    if (pinnedOpen != false) items(
                        pinned,
                        key = { "pin-${it.key}" },
                    ) { row ->
                        ContactRow(
                            row = row,
                            failed = chat.messagesFailedFor(row),
                            onClick = { chat.open(row) },
                            onMark = { chat.mark(it) },
                            peer = chat.peerFor(row),
                            news = chat.rowIsNews(row),
                            discussingIn = discussingIn,
                        )
                    }
                }
                val groups = chat.groups
                // Every group's toggle is handed the ids of all of chat.groups, not just its own.
                val groupAsks = groups.map { it.groupId }
                // Unlike the other sections, a group's fold is a plain Boolean. A search forces
                // true instead of null, and GroupHeader learns of the search through its own
                // argument.
                chat.groupRows.forEach { (group, members) ->
                    val groupNews = members.map { chat.foldNews(it) }
                    // A search opens every group.
                    val groupOpen = if (searching) true else chat.groupOpen(group.groupId, groupNews.any { it.open })
                    item(key = "group-${group.groupId}") {
                        GroupHeader(chat, group, groupOpen.takeIf { !searching }, SectionNews.of(groupNews), group == groups.first(), group == groups.last())
                    }
                    // Member keys include the group id, so a party listed under two groups still
                    // gets two distinct keys.
                    if (groupOpen) items(
                        members,
                        key = { "grp-${group.groupId}-${it.key}" },
                    ) { row ->
                        ContactRow(
                            row = row,
                            failed = chat.messagesFailedFor(row),
                            onClick = { chat.open(row) },
                            onMark = { chat.mark(it) },
                            peer = chat.peerFor(row),
                            news = chat.rowIsNews(row),
                            group = group,
                            discussingIn = discussingIn,
                        )
                    }
                }
                val spaceRows = chat.spaceRows
                val spaceTag = chat.spaceTag
                // With a tag selected the section shows even when no space carries it.
                if (spaceRows.isNotEmpty() || spaceTag != null) {
                    // Fold news from each space row feeds both the default fold and the header's
                    // news display.
                    val spacesNews = spaceRows.map { chat.foldNews(it) }
                    val spacesOpen = sectionFold(key = "spaces", default = spacesNews.any { it.open })
                    item(key = "spaces") {
                        SpacesHeader(spacesOpen, { chat.toggleFold("spaces") }, spacesNews, chooseNew)
                    }
                    if (spacesOpen != false) {
                        // Tag chips show only while a tag is selected: takeIf yields null
                        // otherwise, which becomes an empty list.
                        val tags = chat.spaceTagChips.takeIf { spaceTag != null } ?: emptyList()
                        if (tags.isNotEmpty()) item(key = "tags") { SpaceTagChips(chat, tags) }
                        // This can only fire when a tag is selected with no matching space, per
                        // the guard above. The note gets a positional key.
                        if (spaceRows.isEmpty()) item { FilteredEmpty(spaceTag, colors) }
                        // Outside a search, rows without news fold behind a "more" toggle.
                        val (shown, quiet) = when {
                            // During a search every space row goes to shown and quiet stays empty,
                            // so no "more" toggle appears.
                            searching -> Pair(spaceRows, emptyList())
                            else -> quietFold(spaceRows) { chat.foldNews(it).isNews }
                        }
                        // The org grouping renders all of spaceRows directly, ignoring the
                        // shown/quiet split, so this path never has a "more" toggle.
                        if (chat.orgsApart && orgChoice?.shown == true) {
                            // Grouped by org; rows without an org get no heading.
                            chat.byOrg(spaceRows).forEach { (org, orgRows) ->
                                org?.let { item(key = "org-${it.id}") { OrgHeader(it) } }
                                // These keys reuse the "s-" prefix of the flat path. Only one of
                                // the two paths runs, so they never clash.
                                items(orgRows, key = { "s-${it.id}" }) { row ->
                                    SpaceRow(row, chat, discussingIn)
                                }
                            }
                        } else {
                            items(shown, key = { "s-${it.id}" }) { row ->
                                SpaceRow(row, chat, discussingIn)
                            }
                            if (quiet.isNotEmpty()) {
                                // The "more" state is read once, so the toggle and the quiet rows
                                // below agree within one composition.
                                val moreOpen = chat.moreOpen("spaces")
                                item(key = "more-spaces") {
                                    MoreToggle(
                                        quiet.size,
                                        moreOpen,
                                        { chat.toggleMore("spaces") },
                                    )
                                }
                                if (moreOpen) items(
                                    quiet,
                                    key = { "s-${it.id}" },
                                ) { row ->
                                    SpaceRow(row, chat, discussingIn)
                                }
                            }
                        }
                        // The route to all spaces closes an unfolded spaces section, in both the
                        // org and the flat layout.
                        item(key = "all-spaces") { SpacesAllRow(chat, openPlace) }
                    }
                }
                // When chiefRow is null, no section shows a chief row.
                val chiefRow = chat.chiefRow
                // People and agents share one section unless the model sets agents apart.
                val sections = if (chat.agentsApart) {
                    listOf(
                        Triple(DirectorySectionKey.People, "People", chat.peopleRowsApart),
                        Triple(DirectorySectionKey.Agents, "Agents", chat.agentRowsApart),
                    )
                } else {
                    // partyRows holds pairs, and only the second part of each is rendered.
                    listOf(
                        Triple(
                            DirectorySectionKey.PeopleAndAgents,
                            "People & agents",
                            chat.partyRows.map { it.second },
                        ),
                    )
                }
                sections.forEach { (section, label, sectionRows) ->
                    // The chief row heads every section except People.
                    val rowForSection = chiefRow.takeIf { section != DirectorySectionKey.People }
                    // A section is skipped only when it has no rows, no chief row, and agents are
                    // not set apart. With agents apart, both the People and Agents headers always
                    // show, even when empty.
                    if (sectionRows.isEmpty() && rowForSection == null && !chat.agentsApart) {
                        return@forEach
                    }
                    // The chief's fold news comes first when the section holds the chief, then one
                    // entry per party row. Any open entry makes the section default to open.
                    val folds = listOfNotNull(rowForSection?.let { chat.chiefFoldNews() }) +
                        sectionRows.map { chat.partyFoldNews(it) }
                    // section.wire is used as the fold key, the header's item key and the "more"
                    // key alike.
                    val folded = sectionFold(section.wire, folds.any { it.open })
                    item(key = section.wire) {
                        // Tapping the header's sting opens the new-chat flow with Kind.Button.
                        DirectorySectionHeader(section, label, folded, { chat.toggleFold(section.wire) }, news = folds, onSting = { chooseNew(Kind.Button) })
                    }
                    if (folded != false) {
                        // At most one section ever holds the chief: Agents when agents are apart,
                        // otherwise the single combined section. That keeps the "chief" key
                        // unique.
                        rowForSection?.let { chief ->
                            item(key = "chief") {
                                ChiefRow(
                                    row = chief,
                                    failed = chat.messagesFailedFor(chief),
                                    onClick = { chat.open(chief) },
                                    onMark = { chat.mark(it) },
                                )
                            }
                        }
                        // This is the same split as for spaces, but it judges news through
                        // partyFoldNews.
                        val (shown, hidden) = when {
                            searching -> Pair(sectionRows, emptyList())
                            else -> quietFold(sectionRows) { partyRow ->
                                chat.partyFoldNews(partyRow).isNews
                            }
                        }
                        // partyKey supplies keys for both the shown and the hidden lists, so a row
                        // keeps its key however the split assigns it.
                        items(shown, key = ::partyKey) { row ->
                            ContactRow(
                                row = row,
                                failed = chat.messagesFailedFor(row),
                                onClick = { chat.open(row) },
                                onMark = { chat.mark(it) },
                                peer = chat.peerFor(row),
                                label = chat.labelWith(row, AssociationScope.Section(section)),
                                news = chat.rowIsNews(row),
                            )
                        }
                        if (hidden.isNotEmpty()) {
                            // The "more" state is keyed by section.wire, so each directory section
                            // remembers its own.
                            val moreOpen = chat.moreOpen(section.wire)
                            item(key = "more-${section.wire}") {
                                MoreToggle(
                                    quietCount = hidden.size,
                                    open = moreOpen,
                                    toggle = { chat.toggleMore(section.wire) },
                                    namePlural = label,
                                )
                            }
                            // Hidden rows are rendered without the news argument that the shown
                            // rows receive.
                            if (moreOpen) items(
                                hidden,
                                key = ::partyKey,
                            ) { row ->
                                ContactRow(
                                    row = row,
                                    failed = chat.messagesFailedFor(row),
                                    onClick = { chat.open(row) },
                                    onMark = { chat.mark(it) },
                                    peer = chat.peerFor(row),
                                    label = chat.labelWith(row, AssociationScope.Section(section)),
                                )
                            }
                        }
                    }
                }
                // A null same-domain state adds nothing. Listed shows a header, people keyed by
                // handle and an optional "more" row. Unproved shows a note and a row for proving
                // the domain.
                when (val sameDomainState = chat.sameDomainShown) {
                    is SameDomainSection.Listed -> {
                        item { SameDomainHeader(sameDomainState) }
                        items(
                            sameDomainState.people,
                            key = { "d-${it.handle}" },
                        ) { person ->
                            SameDomainRow(person, chat, sameDomainState)
                        }
                        if (sameDomainState.more) item {
                            SameDomainMore(sameDomainState, chat)
                        }
                    }
                    is SameDomainSection.Unproved -> {
                        item { UnprovedDomainNote(sameDomainState) }
                        item { ProveDomainRow(chat) }
                    }
                    null -> Unit
                }
                // The tail item always follows the same-domain block whenever a directory exists.
                item { Tail(chat) }
                val guestCaps = chat.guestCaps
                if (guestCaps.isNotEmpty()) {
                    // guestSpace holds the open space only while the model is showing a space.
                    // Otherwise it is null.
                    val guestSpace = chat.spaces.open?.space?.takeIf { chat.showingSpace }
                    // Guests use the default fold of false, except during a search, which yields
                    // null and shows everything.
                    val guestOpen = sectionFold("guests")
                    item(key = "guests") {
                        GuestsHeader(
                            guestsCount = guestCaps.size,
                            guestsOpen = guestOpen,
                            toggle = { chat.toggleFold("guests") },
                        )
                    }
                    guestCaps.forEach { cap ->
                        // Folded, only the guests of the space being shown remain.
                        val guests = when {
                            // When folded and no space is shown, guestSpace is null, so only
                            // guests whose spaceId is null remain.
                            guestOpen != false -> cap.guests
                            else -> cap.guests.filter { it.spaceId == guestSpace }
                        }
                        items(
                            guests,
                            key = { "g-${cap.capId}-${it.spaceId}" },
                        ) { guest ->
                            GuestUserRow(guest, cap, chat)
                        }
                    }
                }
                // The empty-directory callout sits after the guests, independent of the sections
                // above.
                if (chat.directoryIsEmpty) item {
                    EmptyDirectoryCallout(chat, colors)
                }
                val invitations = chat.invitations
                if (invitations.isNotEmpty()) {
                    // The invitations header has a positional key, while its rows are keyed by
                    // invitation id.
                    item { InvitationsHeader() }
                    items(
                        invitations,
                        key = { "i-${it.id}" },
                    ) { row ->
                        InvitationRow(row, chat)
                    }
                }
                // Without a spaces section above, the route to all spaces still shows.
                if (spaceRows.isEmpty() && spaceTag == null && !searching) {
                    // This condition is the complement of the spaces guard, narrowed to exclude
                    // searches, so the "all-spaces" key is never emitted twice.
                    item(key = "all-spaces") { SpacesAllRow(chat, openPlace) }
                }
                val earlierRows = chat.earlierRows
                val archivedRows = chat.archivedRows
                // One section covers both lists. Its header counts them together: 2 archived rows
                // and 3 earlier rows show a count of 5.
                if (archivedRows.isNotEmpty() || earlierRows.isNotEmpty()) {
                    // This section keeps its fold state through the Fold enum and isOpen, not
                    // through the string-keyed sectionOpen.
                    val archivedFold = ChatModel.Fold.Archived
                    // Opens by default during a search or when an earlier row is current.
                    val open = chat.isOpen(
                        archivedFold,
                        chat.findWords != null || earlierRows.any { chat.earlierCurrent(it) },
                    )
                    item {
                        ArchivedHeader(earlierRows.size + archivedRows.size, open = open, toggle = { chat.toggleFold(archivedFold) })
                    }
                    // When open, archived agents are listed before the earlier conversations.
                    if (open) {
                        items(
                            archivedRows,
                            key = { "a-${it.id}" },
                        ) { row ->
                            ArchivedAgentRow(row, chat)
                        }
                        items(
                            earlierRows,
                            key = { "e-${it.conversationId}" },
                        ) { group ->
                            EarlierRow(group, chat)
                        }
                    }
                }
            }
        }
        // The footer is emitted even when the load failed with no directory.
        item { SheetFooter() }
    }
    // Lifted clear of the held-allow bar while one is showing.
    UndoSnackbar(
        holds = chat.sidebarHolds,
        modifier = Modifier.align(Alignment.BottomCenter)
            .padding(bottom = if (HeldAllows.latest != null) HELD_SNACKBAR_CLEARANCE else 0.dp),
    )
}
