/*
 * Renders the work board body as a callable composable, using only the state and callbacks it was
 * built with. It shows either the scrolling UnderWay list or the working views page. The list uses
 * one layout for every scope: optional content and bar, header rows, notes, an off notice, and
 * then rows for the current scope. The All, Yours and Space scopes each add their own rows. In the
 * Space scope, tapping a participant writes into the shared opened state, which the caller reads
 * elsewhere.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.CollaborationParticipant
import ai.selrira.chief.guard.LazyColumn
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.shell.BoardScope
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Body of the work board: the working views page, or the UnderWay list below the optional content and bar.
 */
internal class WorkBoardBoardLambda(private val views: WorkingViewChoice, private val shown: BoardScope, private val viewSpace: String?, private val api: ChiefApi, private val chat: ChatModel, private val openRun: (String) -> Unit, private val pageScope: (BoardScope) -> Unit, private val colors: Palette, private val bar: @Composable () -> Unit, private val listState: LazyListState, private val yourSection: YourSpaceSection?, private val everything: UnderWayEverything, private val space: UnderWayFollow?, private val live: Boolean, private val sharing: UnderWayFollow?, private val narrowed: String, private val spaceSettings: (BoardScope.Space) -> Unit, private val openPlace: (String) -> Unit, private val padding: Modifier, private val follow: UnderWayFollow, private val accountKey: String, private val model: CollaborationModel, private val yourId: String?, private val chatWithChief: () -> Unit, private val show: (String, String) -> Unit, private val openDiscussion: (String) -> Unit, private val moving: Boolean, private val choose: (String) -> Unit, private val openingItem: String?, private val yours: YourSpaceBoard, private val spaceName: String?, private val opened: MutableState<Pair<UnderWayOpened, String>?>, private val picker: @Composable () -> Unit, private val switch: @Composable () -> Unit, private val then: MutableState<String?>) {
    /**
     * When content is null, the list shows its own header, picker and view switch; when content is
     * given, it takes their place above the list.
     */
    @Composable
    operator fun invoke(content: (@Composable () -> Unit)?) {
        // && binds tighter than ||, so the list shows for the LIST view, or for a non-All scope
        // with no view space. For example, with the Yours scope and a null view space, the list
        // shows in any view; with the All scope outside LIST, the views page shows.
        if (views.shown == WorkingView.LIST || shown != BoardScope.All && viewSpace == null) {
            Column(
                Modifier.fillMaxSize()
                    .background(colors.bg)
                    .statusBarsPadding()
                    .imePadding()
            ) {
                // Content and bar sit outside the lazy list, so they stay fixed while the rows
                // below them scroll.
                if (content != null) {
                    content()
                    bar()
                }
                // weight(1f) gives the list the height left over after the content and bar.
                LazyColumn(
                    Modifier.fillMaxWidth()
                        .weight(1f)
                        .testTag("collaboration-under-way"),
                    listState,
                    PaddingValues(bottom = Tokens.Space.s6),
                    Arrangement.spacedBy(Tokens.Space.s4)
                ) {
                    // The fixed keys "header", "picker" and "views" keep these rows stable across
                    // recompositions.
                    if (content == null) {
                        item("header") {
                            UnderWayHeader(shown, yourSection, everything, space, live, sharing, narrowed, openPlace, spaceSettings)
                        }
                    }
                    if (content == null) {
                        item("picker") {
                            Box(padding) { picker() }
                        }
                        item("views") {
                            Box(padding) { switch() }
                        }
                    }
                    // Notes for the main follow are always listed; notes for the space follow come
                    // after them only when a space follow exists.
                    underWayNotes(follow, accountKey, padding)
                    if (space != null) {
                        underWayNotes(space, accountKey, padding)
                    }
                    // The off notice is added in addition to the scope rows below, not in place of
                    // them.
                    if (model.enabled == false) {
                        item {
                            CollaborationOff(colors, padding)
                        }
                    }
                    when (shown) {
                        // The reading placeholder needs every part of the test below to hold: a
                        // load pending or not yet read, no sections, no yourId, a non-empty
                        // account key, and no failure. For example, loading with zero sections
                        // shows it; once one section arrives, it goes away.
                        BoardScope.All -> {
                            // Nothing read yet while the first load is still pending.
                            if ((model.loading || !everything.read) && everything.sections.isEmpty() && yourId == null && accountKey.isNotEmpty() && model.failure == null) {
                                item {
                                    UnderWayReading(padding)
                                }
                            }
                            if (yourSection != null) {
                                yourSpaceSection(chat, yourSection, padding, chatWithChief, openRun)
                            }
                            // Rows are keyed by section id, so each id must be distinct within the
                            // sections.
                            items(everything.sections, key = { it.id }) { section ->
                                UnderWaySectionRows(section, chat, openDiscussion, openRun, padding, moving, choose, model, follow, show, then)
                            }
                            // The footer appears when there are quiet entries, or when at least
                            // one entry is unread.
                            if (everything.quiet.isNotEmpty() || everything.unread > 0) {
                                item("footer") {
                                    UnderWayFooter(padding, colors, everything, choose)
                                }
                            }
                            // The load-more rows end both the All and the Yours scopes; the Space
                            // scope does not add them.
                            underWayMore(model, follow, api, padding)
                        }
                        // Without your section, the reading placeholder shows only when the board
                        // state isn't Absent and an account key exists; otherwise only the
                        // load-more rows follow.
                        BoardScope.Yours -> {
                            if (yourSection != null) {
                                yourSpaceSection(chat, yourSection, padding, chatWithChief, openRun, openingItem)
                            } else if (yours.state != YourSpaceBoard.Read.Absent && accountKey.isNotEmpty()) {
                                item("reading") {
                                    UnderWayReading(padding)
                                }
                            }
                            underWayMore(model, follow, api, padding)
                        }
                        is BoardScope.Space -> {
                            // With no space follow, the Space scope adds no rows of its own.
                            if (space != null) {
                                // A tapped row stores its participant, the space's scope, and the
                                // row's machine and resources, read from the space model at tap
                                // time. These are paired with the space id, so the opened state
                                // records which space it came from.
                                spaceSection(chat, space, api, shown.id, spaceName, padding, openRun, { openDiscussion(shown.id) }, openingItem) { row: CollaborationParticipant ->
                                    opened.value = UnderWayOpened(row, spaceName, space.model.scope, space.model.machine(row), space.model.resources(row)) to shown.id
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // The content and bar are passed to the views page as its slot and appear there only
            // when content is non-null.
            WorkingViewsPage(api, chat, viewSpace, views, openRun, pageScope) {
                if (content != null) {
                    content()
                    bar()
                }
            }
        }
    }
}
