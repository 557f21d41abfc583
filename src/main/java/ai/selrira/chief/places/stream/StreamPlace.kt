package ai.selrira.chief.places.stream

import ai.selrira.chief.theme.ChiefIconView

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.PullToRefreshBox
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.shell.LocalOrgChoice
import ai.selrira.chief.shell.OrgScopeNote
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlaceCounts
import ai.selrira.chief.shell.PlacePage
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.EmptyAction
import ai.selrira.chief.theme.ManageColumn
import ai.selrira.chief.theme.ManageEmptyLine
import ai.selrira.chief.theme.ManageEmptyPanel
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.StartWay
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.WaysToStart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Activity — what happened on caps you made.
 *
 * The Needs-you line, the kind chips, the feed, Earlier, and the
 * tap-to-expand detail.
 */
@Composable
fun StreamPlace(feed: StreamFeed, api: ChiefApi, counts: PlaceCounts) {
    val scope = rememberCoroutineScope()
    // The feed is live only while this place is at least RESUMED; the
    // tabs keep composition alive, so leaving the screen alone doesn't
    // stop it.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Read as state, so moving in or out of RESUMED recomposes and relaunches the effect below.
    val atLeast =
        lifecycle.currentStateAsState().value.isAtLeast(Lifecycle.State.RESUMED)
    // Hands the shell's counts to the feed; the feed stops showing when
    // this place leaves composition.
    DisposableEffect(feed) {
        feed.setCounts(counts)
        // Leaving composition also cancels the LaunchedEffect, but it does not reset the showing
        // flag, so this does.
        onDispose { feed.setShowing(false) }
    }

    // Load, then follow the live source. Relaunched when the server, the
    // feed's generation or the resumed state changes.
    LaunchedEffect(api.server, feed.generation, atLeast) {
        // Set before loading, so the feed already knows it is showing while the load and follow
        // are running.
        feed.setShowing(atLeast)
        // When not resumed, the effect stops here after marking the feed hidden. When the state
        // changes, the effect relaunches, which cancels any running follow, so the live source
        // runs only while resumed.
        if (!atLeast) return@LaunchedEffect
        feed.load(api)
        feed.follow(api)
    }

    // Pull-to-refresh reloads the feed; the indicator shows while the
    // load runs.
    var refreshing by remember { mutableStateOf(false) }
    PullToRefreshBox(
        refreshing,
        onRefresh = {
            scope.launch {
                refreshing = true
                try {
                    feed.load(api)
                } finally {
                    refreshing = false
                }
            }
        },
    ) {
        PlacePage(Place.ACTIVITY) { StreamColumn(feed, api, scope, counts.counts.waiting) }
    }
    StreamSheet(feed, api, scope)
}

@Composable
internal fun StreamColumn(
    feed: StreamFeed,
    api: ChiefApi,
    scope: CoroutineScope,
    waiting: Int,
) {
    // The shell's waiting count must never be negative.
    pre(waiting >= 0) { "W is a count" }
    val colors = Chief.colors
    val choose: (String) -> Unit = { id ->
        // Tapping the chosen event again clears the choice.
        val next = if (feed.chosen == id) null else id
        scope.launch { feed.choose(next, api) }
    }
    val openPlace = LocalOpenPlace.current

    ManageColumn {
        // The waiting count comes from the shell.
        if (waiting > 0) ManageList(listOf(waiting), { it }) { n ->
            NeedsYouLine(n) { openPlace(Place.WAITING) }
        }

        StreamChips(feed)

        when (val phase = feed.phase) {
            is StreamFeed.Phase.Idle, is StreamFeed.Phase.Loading -> {
                Row(
                    Modifier.fillMaxWidth().padding(vertical = Tokens.Space.s6),
                    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        Modifier.size(16.dp), colors.textMuted, strokeWidth = 2.dp,
                    )
                    ChiefText("Reading Activity…", ChiefType.small, colors.textSecondary)
                }
            }

            is StreamFeed.Phase.Failed -> StreamNote(phase.error.message, StreamNoteTone.BAD, "Try again") {
                // Failed has no feed to keep, so the retry reloads from scratch.
                feed.reload()
            }

            StreamFeed.Phase.Loaded -> Loaded(feed, api, scope, choose)
        }
    }
}

@Composable
fun Loaded(
    feed: StreamFeed,
    api: ChiefApi,
    scope: CoroutineScope,
    choose: (String) -> Unit,
) {
    val colors = Chief.colors
    // A refresh failure takes precedence, and a live failure is shown only when there is none. A
    // live failure that ends the session shows no note here.
    feed.refreshFailure?.let { rf ->
        // A failed refresh keeps the feed and offers a retry.
        StreamNote(rf.message, StreamNoteTone.BAD, "Try again") { feed.reload() }
    } ?: feed.liveFailure?.let { live ->
        // A dropped live stream that doesn't end the session; the feed stays.
        if (!live.endsSession) {
            ChiefText("Not live right now: ${live.message} Trying again.", ChiefType.small, colors.textMuted)
        }
    }

    // Only events the chosen org keeps are shown.
    val choice = LocalOrgChoice.current
    OrgScopeNote()
    // With no org choice, every event is kept.
    val visible = feed.shownEvents.filter { choice?.keeps(it.org) ?: true }
    // If the org filter hides every event but the feed has some, only the scope note remains. The
    // empty panel is not shown, and the early return also skips Earlier.
    if (visible.isEmpty()) {
        if (feed.shownEvents.isEmpty()) Empty(feed)
        return
    }
    ManageList(visible, { it.id }) { event ->
        StreamEventRow(event, feed.viewer, feed.chosen == event.id) { choose(event.id) }
    }

    // A null earlier means there is no older page to offer.
    if (feed.earlier != null) {
        ChiefButton(
            { scope.launch { feed.loadEarlier(api) } },
            ButtonKind.QUIET,
            fullWidth = true,
            enabled = !feed.loadingEarlier,
        ) { ButtonText(if (feed.loadingEarlier) "Reading…" else "Earlier") }
        feed.earlierFailure?.let {
            ChiefText(it.message, ChiefType.small, colors.danger)
        }
    }
}

@Composable
fun Empty(feed: StreamFeed) {
    val openPlace = LocalOpenPlace.current
    // "Show all" is presented only when a narrowed filter hides events;
    // a truly empty unfiltered Activity gets WaysToStart.
    val narrowed = feed.chip != StreamChip.ALL || feed.scope != null
    if (narrowed) {
        ManageEmptyLine(
            "Nothing on this page of Activity matches. Choose All to see everything on your caps and connections.",
            action = EmptyAction("Show all", ButtonKind.SECONDARY) {
                feed.chip = StreamChip.ALL
                // Widening the scope is requested only when one is set, so a chip-only narrowing
                // makes a single call.
                if (feed.scope != null) feed.narrow(null)
            },
        )
    } else {
        ManageEmptyPanel(Place.ACTIVITY.empty.title, Place.ACTIVITY.empty.message)
        WaysToStart(
            listOf(
                StartWay(ChiefIcon.CAP, "Someone uses a cap you made", "Add a cap, and what it does shows here") {
                    openPlace(Place.CAPS)
                },
                StartWay(ChiefIcon.SPACE, "Someone asks your Chief in a space", "Spaces are where you share one") {
                    openPlace(Place.SPACES)
                },
            ),
        )
    }
}

/**
 * The Needs-you line; tapping it opens Waiting.
 */
@Composable
fun NeedsYouLine(waiting: Int, onClick: () -> Unit) {
    ManageRow(
        title = StreamNeedsYou.words(waiting),
        leading = {
            ChiefIconView(ChiefIcon.WAITING, Chief.colors.textMuted)
        },
        trailing = {
            ChiefIconView(ChiefIcon.CHEVRON_RIGHT, Chief.colors.textMuted)
        },
        onClick = onClick,
    )
}
