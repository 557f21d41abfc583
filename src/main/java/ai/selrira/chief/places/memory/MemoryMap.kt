/*
 * Two composables show a memory map inside a WebView held by MemoryMapHost. One shows the personal
 * map and the other shows a single Space's map. Each composable keeps a host only while the
 * lifecycle is started: ON_STOP drops the host, which releases it, and a later ON_START bumps a
 * reload counter so a fresh host is built. After host.load, the page talks back through
 * host.onPage. A Ready message pushes theme and insets, then runs readMap, which shows the map
 * kept by SyncEngine first and then refreshes it by a sync pull or a direct API read, withholding
 * with a reason when both fail. A host still LOADING after 15 seconds is marked unavailable, and
 * the WebView stays transparent until the host reaches DRAWN.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.memoryMap
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.keepGoing
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.BoxWithConstraints
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.world.WorldHostInfo
import ai.selrira.chief.places.world.WorldInsets
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlaceAction
import ai.selrira.chief.shell.PlaceHeader
import ai.selrira.chief.sync.SyncEngine
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import android.util.Log
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.coroutineContext

/**
 * Memory Map Place content.
 */
@Composable
fun MemoryMapPage(
    api: ChiefApi,
    more: List<PlaceAction>,
    showList: () -> Unit,
    engine: SyncEngine? = null,
    unavailable: () -> Unit,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Jobs launched on this scope live as long as the composition, so map reads and decision sends
    // outlive any single effect restart.
    val scope = rememberCoroutineScope()
    val colors = Chief.colors
    // False from ON_STOP until the next ON_START; while false the host below is null and the
    // WebView is released.
    val foreground = remember { mutableStateOf(true) }
    // Bumped on every ON_START that follows an ON_STOP. If both events land before a
    // recomposition, foreground reads true again with no visible change, and only this changed key
    // forces a new host.
    val reloads = remember { mutableStateOf(0) }
    // Keyed on foreground, api and reloads, so stopping yields null and restarting yields a new
    // host. For example, the keys go from (true, api, 0) to (true, api, 1) and never hand back the
    // released one.
    val host = remember(foreground.value, api, reloads.value) {
        if (foreground.value) MemoryMapHost(context, api.server.origin) else null
    }
    // Releases the old host when the key changes or the composable leaves; a null host has nothing
    // to release.
    DisposableEffect(host) { onDispose { host?.release() } }
    DisposableEffect(owner) {
        // Only ON_STOP sets this, so the catch-up ON_START that addObserver replays to an already
        // started owner does not trigger a reload.
        var halted = false
        val observer = LifecycleEventObserver { _, event ->
            try {
                when (event) {
                    Lifecycle.Event.ON_STOP -> {
                        halted = true
                        foreground.value = false
                    }
                    Lifecycle.Event.ON_START -> if (halted) {
                        halted = false
                        foreground.value = true
                        reloads.value += 1
                    }
                    else -> Unit
                }
            } catch (cause: Throwable) {
                // Failures that Boundary.contains accepts end here after Boundary.workEnded; any
                // other throwable leaves the observer.
                if (!Boundary.contains(cause)) throw cause
                Boundary.workEnded()
            }
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }

    // Restarted for each new host, so the 15-second timer only ever judges the current host; a
    // replaced host's timer is cancelled with its effect.
    LaunchedEffect(host) {
        if (host != null) {
            host.load()
            delay(15_000L)
            // After load and 15 s, a host that never left LOADING is pushed to UNAVAILABLE, which
            // the next effect reacts to.
            if (host.stage == MemoryMapHost.Stage.LOADING) host.unavailable("the page did not say it was ready")
        }
    }
    // Lets the effect below call the newest callback without adding it as a key and restarting the
    // effect.
    val latestUnavailable by rememberUpdatedState(unavailable)
    // Passed as a key so the effect reruns whenever a recomposition sees a different stage.
    val stage = host?.stage
    LaunchedEffect(host, stage) {
        // The foreground check keeps a host that is being dropped for ON_STOP from being reported
        // as unavailable.
        if (host != null && host.stage == MemoryMapHost.Stage.UNAVAILABLE && foreground.value) {
            // The host is released before the caller is told, so the WebView is torn down even if
            // the callback navigates away.
            host.release()
            latestUnavailable()
        }
    }

    val info = remember {
        // Built once per composition; both strings are capped, at 40 and 35 characters.
        WorldHostInfo("0.1.12935".take(40), Locale.getDefault().toLanguageTag().take(35))
    }
    val worldTheme = ai.selrira.chief.places.world.worldTheme()
    // Theme and showList are read through updated state so the onPage handler, installed once per
    // host, always uses the newest values.
    val latestTheme by rememberUpdatedState(worldTheme)
    val latestShowList by rememberUpdatedState(showList)
    val uriHandler = LocalUriHandler.current
    val drawingWords = "Drawing your memory…"

    // Shows the kept map first, then refreshes it from sync or straight from the server.
    val readMap: suspend () -> Unit = remember(host, engine, api) {
        suspend {
            val signedOut = "signed_out"
            val unavailableLine = "The map is unavailable right now. Your memory is listed below."
            // The time zone id is sent only when it is 1 to 64 characters long; otherwise the read
            // gets null.
            val zone = TimeZone.getDefault().id.takeIf { it.length in 1..64 }
            // Captured so the catch blocks can tell whether the calling coroutine itself is still
            // active.
            val context = coroutineContext
            try {
                try {
                    // The kept copy is delivered before any network call, so a map appears at once
                    // when the sync cache already has one.
                    val kept = engine?.keptMemoryMap("personal")
                    if (kept != null && host != null) host.deliver(kept, null, info)
                    // Without an engine the server is read directly. The overview and
                    // decisionActors flags come from the host and fall back to false when the host
                    // is null.
                    if (engine == null) {
                        try {
                            val read = api.memoryMap.read(
                                zone,
                                host?.overview == true,
                                host?.decisionActors == true,
                            )
                            host?.deliver(read, null, info)
                        } catch (cause: ChiefError) {
                            // Reason is "signed_out" for UNAUTHORIZED and "unavailable" otherwise.
                            // The server message is cut to 2000 characters, and an empty one is
                            // replaced by unavailableLine.
                            host?.withhold(
                                if (cause.code != ChiefError.Code.UNAUTHORIZED) "unavailable" else signedOut,
                                cause.message.take(2000).ifEmpty { unavailableLine },
                            )
                        }
                    } else {
                        try {
                            // Pulls the personal scope into the engine, then re-reads the kept
                            // copy instead of using the pull's result.
                            engine.pullMemoryMap(api, setOf("personal"), zone)
                            val read = engine.keptMemoryMap("personal")
                            if (read != null) {
                                host?.deliver(read, null, info)
                            } else if (host?.hasScene != true) {
                                host?.withhold("unavailable", unavailableLine)
                            }
                        } catch (cause: ChiefError) {
                            // A 400 or 404 from the pull falls back to a direct read of the same
                            // map.
                            if (cause.status == 400 || cause.status == 404) {
                                try {
                                    val read = api.memoryMap.read(
                                        zone,
                                        host?.overview == true,
                                        host?.decisionActors == true,
                                    )
                                    host?.deliver(read, null, info)
                                } catch (fallback: ChiefError) {
                                    // A failed fallback withholds only if nothing is drawn yet or
                                    // the user is signed out. For example, with a scene shown, an
                                    // UNAUTHORIZED error still withholds as signed_out, while any
                                    // other code leaves the map as it is.
                                    if (host?.hasScene != true || fallback.code == ChiefError.Code.UNAUTHORIZED) {
                                        host?.withhold(
                                            if (fallback.code != ChiefError.Code.UNAUTHORIZED) "unavailable" else signedOut,
                                            fallback.message.take(2000).ifEmpty { unavailableLine },
                                        )
                                    }
                                }
                            } else if (host?.hasScene != true || cause.code == ChiefError.Code.UNAUTHORIZED) {
                                // Same rule for every other pull failure: keep a shown scene
                                // unless the error is UNAUTHORIZED.
                                host?.withhold(
                                    if (cause.code != ChiefError.Code.UNAUTHORIZED) "unavailable" else signedOut,
                                    cause.message.take(2000).ifEmpty { unavailableLine },
                                )
                            }
                        }
                    }
                } catch (cause: Throwable) {
                    // Any other throwable lands here, a CancellationException included, before
                    // reaching the outer catch. When Boundary.fails, the page gets the generic
                    // message if the call is still active and nothing is drawn. A failure of
                    // withhold itself is swallowed only if Boundary.contains it, and the original
                    // cause is always rethrown.
                    if (Boundary.fails(cause)) {
                        try {
                            if (context.isActive && host?.hasScene != true) {
                                host?.withhold("unavailable", ChiefError.wentWrong().message)
                            }
                        } catch (inner: Throwable) {
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw cause
                }
            } catch (cancel: CancellationException) {
                // The context is still active when the cancellation did not come from this
                // coroutine's own job, so the page is told something went wrong. When the caller
                // itself was cancelled, nothing is shown.
                if (context.isActive) {
                    try {
                        if (host?.hasScene != true) {
                            host?.withhold("unavailable", ChiefError.wentWrong().message)
                        }
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw cancel
            }
            Unit
        }
    }

    if (host != null) {
        // One handler per host. On dispose it is unhooked and every decision send still in the map
        // is cancelled.
        DisposableEffect(host) {
            // Insertion-ordered map from message to its send job. It is handed to sendDecisions
            // with each message and emptied of jobs on dispose.
            val decisions = LinkedHashMap<MemoryPageMessage, Job>()
            host.onPage = { message ->
                when (message) {
                    is MemoryPageMessage.Ready -> {
                        // Theme and the last insets are resent on Ready because values pushed
                        // before the page was ready may have been missed; the read then starts on
                        // the composition scope.
                        host.theme(latestTheme)
                        host.insets(host.lastInsets)
                        scope.launch { readMap() }
                    }
                    is MemoryPageMessage.Decisions -> if (host.shows(message.revision)) {
                        decisions[message] = scope.launch { sendDecisions(decisions, message, host, api, null, readMap) }
                    }
                    is MemoryPageMessage.Seen -> if (host.takeSeen(message.revision)) {
                        scope.launch {
                            try {
                                api.memoryMap.seen(message.revision)
                            } catch (e: ChiefError) {
                                Log.i("memory", "the look was not recorded: " + e.code.raw)
                            }
                        }
                    }
                    is MemoryPageMessage.List -> if (message.open) latestShowList()
                    is MemoryPageMessage.Open -> uriHandler.openUri(
                        api.server.origin.trimEnd('/') + message.href,
                    )
                    else -> Unit
                }
            }
            onDispose {
                host.onPage = null
                decisions.values.forEach(Job::cancel)
            }
        }
    }

    LaunchedEffect(host, engine) {
        if (host != null && engine != null) keepGoing {
            // The reads are launched on the composition scope, not the effect's, so they are not
            // cancelled when the effect restarts.
            observeMemoryMapUpdates(engine, host, info, scope, readMap)
        }
    }
    // Pushes each theme change to the live host; Ready also resends the latest theme.
    LaunchedEffect(host, worldTheme) { host?.theme(worldTheme) }
    // Enabled only while the page can go back, so otherwise the back press goes to the system.
    BackHandler(host?.canGoBack == true) { host?.back() }

    // Returns with nothing drawn while there is no host or view, so the layout and insets effects
    // below only run for a live view.
    val view = host?.view ?: return
    val density = LocalDensity.current
    val direction = LocalLayoutDirection.current
    val safe = WindowInsets.safeDrawing
    // Side and bottom safe-drawing insets are converted to dp; the top is covered by
    // statusBarsPadding below.
    val left = with(density) { safe.getLeft(this, direction).toDp() }
    val right = with(density) { safe.getRight(this, direction).toDp() }
    val bottom = with(density) { safe.getBottom(this).toDp() }
    // Rounded to whole dp before sending, e.g. a 23.6 dp bottom inset goes as 24.0; the first and
    // last values are always 0.0.
    LaunchedEffect(host, left, right, bottom) {
        host.insets(
            WorldInsets.of(
                0.0,
                Math.round(right.value).toDouble(),
                Math.round(bottom.value).toDouble(),
                Math.round(left.value).toDouble(),
                0.0,
            ),
        )
    }

    // statusBarsPadding insets the whole page below the bar, so the in-flow PlaceHeader
    // never draws under it. The map stays invisible until it has drawn; the WebView is
    // removed from its old parent by hand on reattach.
    val drawn = host.stage == MemoryMapHost.Stage.DRAWN
    Column(
        Modifier.fillMaxSize().background(colors.bg).statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header's List action calls showList directly, while a List message from the page
        // goes through latestShowList.
        PlaceHeader(Place.MEMORY, PlaceAction("List", null, ButtonKind.SECONDARY) { showList() }, more = more)
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
            // The same WebView instance outlives this node. A View can have only one parent, so
            // the factory detaches it from any old parent before returning it.
            AndroidView(
                factory = {
                    (view.parent as? ViewGroup)?.removeView(view)
                    view.setBackgroundColor(colors.bg.toArgb())
                    view
                },
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(if (drawn) 1f else 0f),
            )
            if (!drawn) {
                // Words over the map until it has drawn.
                Box(
                    Modifier.fillMaxWidth().padding(top = Tokens.Space.s7),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    ChiefText(drawingWords, ChiefType.small, colors.textSecondary)
                }
            }
        }
    }
}

/**
 * A Space's memory map: the memory-map endpoint read for one Space.
 */
@Composable
fun SpaceMemoryMapContent(
    api: ChiefApi,
    spaceId: String,
    modifier: Modifier = Modifier,
    engine: SyncEngine? = null,
) {
    // pre requires a 26-character Space id before anything is remembered.
    pre(spaceId.length == 26) { "a Space by its ULID" }
    // Used as the sync engine's scope in place of "personal", both for the kept copy and for
    // pulls.
    val scopeKey = "space:$spaceId"
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val colors = Chief.colors
    // Foreground, reloads and the unavailable words are keyed on spaceId, so switching Space
    // starts from a clean state.
    val foreground = remember(spaceId) { mutableStateOf(true) }
    val reloads = remember(spaceId) { mutableStateOf(0) }
    val unavailableWords = remember(spaceId) { mutableStateOf<String?>(null) }
    // The host is also null while unavailable words are set. Those words are not a key, so a
    // rebuild needs a reloads bump as well, which the Try again button supplies.
    val host = remember(foreground.value, api, spaceId, reloads.value) {
        if (foreground.value && unavailableWords.value == null)
            MemoryMapHost(context, api.server.origin) else null
    }
    DisposableEffect(host) { onDispose { host?.release() } }
    // Keyed on spaceId too, so a new Space gets a fresh observer with halted reset.
    DisposableEffect(owner, spaceId) {
        var halted = false
        val observer = LifecycleEventObserver { _, event ->
            try {
                when (event) {
                    Lifecycle.Event.ON_STOP -> {
                        halted = true
                        foreground.value = false
                    }
                    Lifecycle.Event.ON_START -> if (halted) {
                        halted = false
                        foreground.value = true
                        reloads.value += 1
                    }
                    else -> Unit
                }
            } catch (cause: Throwable) {
                if (!Boundary.contains(cause)) throw cause
                Boundary.workEnded()
            }
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    // Same 15-second ready timer as the personal page, restarted for each host.
    LaunchedEffect(host) {
        if (host != null) {
            host.load()
            delay(15_000L)
            if (host.stage == MemoryMapHost.Stage.LOADING)
                host.unavailable("the page did not say it was ready")
        }
    }
    val stage = host?.stage
    LaunchedEffect(host, stage) {
        // Instead of a callback, unavailability sets the words that switch the layout below to the
        // Try again view.
        if (host != null && host.stage == MemoryMapHost.Stage.UNAVAILABLE && foreground.value) {
            host.release()
            unavailableWords.value = "This Space's memory map is unavailable right now."
        }
    }
    // Built once per composition with the same capped strings as the personal page.
    val info = remember {
        WorldHostInfo(
            "0.1.12935".take(40),
            Locale.getDefault().toLanguageTag().take(35),
        )
    }
    val worldTheme = ai.selrira.chief.places.world.worldTheme()
    val latestTheme by rememberUpdatedState(worldTheme)
    val uriHandler = LocalUriHandler.current

    // Shows the kept map first, then refreshes it from sync or straight from the server.
    val readMap: suspend () -> Unit = remember(host, engine, scopeKey, api, spaceId) {
        suspend {
            val signedOut = "signed_out"
            val unavailableLine = "This Space's memory map is unavailable right now."
            val zone = TimeZone.getDefault().id.takeIf { it.length in 1..64 }
            val context = coroutineContext
            try {
                try {
                    // The kept copy for this Space's scope is delivered before any network call.
                    val kept = engine?.keptMemoryMap(scopeKey)
                    if (kept != null && host != null) host.deliver(kept, null, info)
                    if (engine != null) {
                        try {
                            engine.pullMemoryMap(api, setOf(scopeKey), zone)
                            val read = engine.keptMemoryMap(scopeKey)
                            if (read != null) {
                                host?.deliver(read, null, info)
                            } else {
                                host?.withhold("unavailable", unavailableLine)
                            }
                        } catch (cause: ChiefError) {
                            // A 400 or 404 from the pull falls back to a direct read of this
                            // Space.
                            if (cause.status == 400 || cause.status == 404) {
                                try {
                                    val read = api.memoryMap.read(
                                        zone,
                                        host?.overview == true,
                                        host?.decisionActors == true,
                                        spaceId,
                                    )
                                    host?.deliver(read, null, info)
                                } catch (fallback: ChiefError) {
                                    // The fallback keeps a shown scene unless the error is
                                    // UNAUTHORIZED.
                                    if (host?.hasScene != true || fallback.code == ChiefError.Code.UNAUTHORIZED) {
                                        host?.withhold(
                                            if (fallback.code != ChiefError.Code.UNAUTHORIZED) "unavailable" else signedOut,
                                            fallback.message.take(2000).ifEmpty { unavailableLine },
                                        )
                                    }
                                }
                            } else if (host?.hasScene != true || cause.code == ChiefError.Code.UNAUTHORIZED) {
                                host?.withhold(
                                    if (cause.code != ChiefError.Code.UNAUTHORIZED) "unavailable" else signedOut,
                                    cause.message.take(2000).ifEmpty { unavailableLine },
                                )
                            }
                        }
                    } else {
                        // Without an engine the Space is read directly. Any ChiefError withholds,
                        // as signed_out for UNAUTHORIZED and as unavailable otherwise.
                        try {
                            val read = api.memoryMap.read(
                                zone,
                                host?.overview == true,
                                host?.decisionActors == true,
                                spaceId,
                            )
                            host?.deliver(read, null, info)
                        } catch (cause: ChiefError) {
                            host?.withhold(
                                if (cause.code != ChiefError.Code.UNAUTHORIZED) "unavailable" else signedOut,
                                cause.message.take(2000).ifEmpty { unavailableLine },
                            )
                        }
                    }
                } catch (cause: Throwable) {
                    // Same generic-message rule as the personal page: only while active and with
                    // nothing drawn, always rethrowing.
                    if (Boundary.fails(cause)) {
                        try {
                            if (context.isActive && host?.hasScene != true) {
                                host?.withhold("unavailable", ChiefError.wentWrong().message)
                            }
                        } catch (inner: Throwable) {
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw cause
                }
            } catch (cancel: CancellationException) {
                // Shows the generic message only for a cancellation the calling coroutine did not
                // ask for.
                if (context.isActive) {
                    try {
                        if (host?.hasScene != true) {
                            host?.withhold("unavailable", ChiefError.wentWrong().message)
                        }
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw cancel
            }
            Unit
        }
    }

    if (host != null) {
        // The Space handler acts on Ready, Decisions and Open; Seen and List messages fall through
        // to Unit.
        DisposableEffect(host) {
            val decisions = LinkedHashMap<MemoryPageMessage, Job>()
            host.onPage = { message ->
                when (message) {
                    is MemoryPageMessage.Ready -> {
                        host.theme(latestTheme)
                        host.insets(host.lastInsets)
                        scope.launch { readMap() }
                    }
                    is MemoryPageMessage.Decisions -> if (host.shows(message.revision)) {
                        // The spaceId is passed so decisions go to this Space's map.
                        decisions[message] = scope.launch { sendDecisions(decisions, message, host, api, spaceId, readMap) }
                    }
                    is MemoryPageMessage.Open -> uriHandler.openUri(
                        api.server.origin.trimEnd('/') + message.href,
                    )
                    else -> Unit
                }
            }
            onDispose {
                host.onPage = null
                decisions.values.forEach(Job::cancel)
            }
        }
    }

    // The watcher is invoked for this Space's scope key; it restarts when the host, the engine or
    // the Space changes.
    LaunchedEffect(host, engine, spaceId) {
        if (host != null && engine != null) keepGoing {
            MemoryMapWatcher(engine, host, scopeKey, info, scope, readMap)()
        }
    }
    LaunchedEffect(host, worldTheme) { host?.theme(worldTheme) }
    BackHandler(host?.canGoBack == true) { host?.back() }

    val density = LocalDensity.current
    val direction = LocalLayoutDirection.current
    val safe = WindowInsets.safeDrawing
    val left = with(density) { safe.getLeft(this, direction).toDp() }
    val right = with(density) { safe.getRight(this, direction).toDp() }
    val bottom = with(density) { safe.getBottom(this).toDp() }
    // Uses host?. because this page has no early return and may compose with no host.
    LaunchedEffect(host, left, right, bottom) {
        host?.insets(
            WorldInsets.of(
                0.0,
                Math.round(right.value).toDouble(),
                Math.round(bottom.value).toDouble(),
                Math.round(left.value).toDouble(),
                0.0,
            ),
        )
    }
    // With no early return, the container below is drawn even when there is no host.
    val view = host?.view
    val drawn = host?.stage == MemoryMapHost.Stage.DRAWN
    BoxWithConstraints(modifier.fillMaxSize().background(colors.bg)) {
        val words = unavailableWords.value
        // The map shows only when no words are set and a view exists. In every other case the
        // column below is shown, with the default sentence whenever words is null.
        if (words == null && view != null) {
            // Keyed on the view so a new host's WebView gets a fresh AndroidView whose factory
            // runs again.
            key(view) { AndroidView(
                factory = {
                    (view.parent as? ViewGroup)?.removeView(view)
                    view.setBackgroundColor(colors.bg.toArgb())
                    view
                },
                modifier = Modifier.fillMaxSize().alpha(if (drawn) 1f else 0f),
            ) }
            if (!drawn) {
                Box(
                    Modifier.fillMaxWidth().padding(top = Tokens.Space.s7),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    ChiefText("Drawing shared memory…", ChiefType.small, colors.textSecondary)
                }
            }
        } else {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.s5, vertical = Tokens.Space.s7),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                ChiefText(words ?: "This Space's memory map is unavailable right now.", ChiefType.small, colors.textSecondary)
                // Try again clears the words, which makes a host possible again, and bumps
                // reloads, a key of the host, so a new one is built and loaded.
                ChiefButton(
                    onClick = {
                        unavailableWords.value = null
                        reloads.value += 1
                    },
                    modifier = Modifier.padding(top = Tokens.Space.s3),
                    kind = ButtonKind.SECONDARY,
                ) { ChiefText("Try again") }
            }
        }
    }
}
