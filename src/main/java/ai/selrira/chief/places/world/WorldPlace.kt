/*
 * Builds the World place in Compose. It loads a scene through WorldModel and shows it in one of
 * two ways: an embedded map page (WorldMapHost) under a draggable bottom sheet, or a plain
 * scrollable list when the map is not wanted or not usable. A source reader or a detail page can
 * be laid over either. WorldPlace owns the effects: connecting and loading per Space, restoring
 * scroll, expiring the scene and edition on timers, reading focus for the map subject, and
 * dropping and rebuilding the map host across lifecycle stop and start. WorldMapBridge carries
 * page messages into the model and pushes edition, theme and selection back to the page. Export
 * bytes wait in state until the document picker answers, and writeWorldExport then writes them.
 */
@file:JvmName("WorldPlaceKt")
@file:JvmMultifileClass

package ai.selrira.chief.places.world

import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.places.FilingFocus
import ai.selrira.chief.client.places.WorldItem
import ai.selrira.chief.client.places.world
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.keepGoing
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.rememberLauncherForActivityResult
import ai.selrira.chief.places.memory.MemoryReaderPage
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlacePage
import ai.selrira.chief.theme.ButtonKind
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.Duration
import java.time.Instant
import kotlin.ranges.coerceIn
import ai.selrira.chief.theme.rememberAnimationsOn
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.collapse
import androidx.compose.ui.semantics.expand
import androidx.compose.ui.unit.coerceIn
import kotlin.math.abs
import ai.selrira.chief.client.places.WorldScene
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.guard.onFocusChanged
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.EmptyAction
import ai.selrira.chief.theme.EmptyState
import ai.selrira.chief.theme.ManageColumn
import ai.selrira.chief.theme.ManageEmptyLine
import ai.selrira.chief.theme.ManageLink
import ai.selrira.chief.theme.Palette
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.Density
import java.io.IOException
import java.util.Locale
import ai.selrira.chief.theme.CardEmptyLine
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageSection
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.semantics.heading
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.Glyph
import ai.selrira.chief.theme.PageRow
import ai.selrira.chief.theme.PersonAvatar
import androidx.compose.material3.Text

/** The four perspectives and their words, in menu order. */
val VIEW_WORDS: LinkedHashMap<String, String> = linkedMapOf(
    "world" to "By context",
    "team" to "By person",
    "access" to "By access",
    "list" to "A to Z"
)

/** The sheet's height at its peek stop. */
private val SHEET_PEEK = 116.dp

/** The strip left uncovered above the full sheet. */
private val SHEET_STRIP = 56.dp

/** The height of a [WorldSheetStop] within [maxHeight]; a non-finite [maxHeight] counts as zero. */
internal fun worldSheetHeight(stop: WorldSheetStop, maxHeight: Dp): Dp {
    // A non-finite maxHeight, such as the infinity that unbounded constraints give, becomes 0, and
    // a negative one is raised to 0. Every branch below is capped by this bound.
    val bound = if (maxHeight.value.isFinite()) maxHeight.coerceAtLeast(0.dp) else 0.dp
    // Each branch ends in minOf(..., bound) and bound is at least 0, so the value handed on always
    // lies in the range 0..bound passed with it.
    return Drawing.ensures(
        when (stop) {
            // Peek is 116 dp, or the whole bound when that is smaller. For example, a bound of 80
            // dp gives 80 dp.
            WorldSheetStop.PEEK -> minOf(SHEET_PEEK, bound)
            // Half is the bound halved and rounded to whole dp, raised to at least the peek
            // height, then capped at the bound. For example, 800 gives 400; 200 gives 100, raised
            // to 116; and 100 gives 100.
            WorldSheetStop.HALF -> minOf(bound, maxOf(SHEET_PEEK, (bound.value * 0.5f).roundToInt().dp))
            // Full leaves a 56 dp strip uncovered but never drops below peek. For example, 800
            // gives 744, and 150 gives 94, raised to 116, which fits within 150.
            WorldSheetStop.FULL -> minOf(bound, maxOf(SHEET_PEEK, bound - SHEET_STRIP))
        },
        0.dp..bound
    ) { "sheet height outside its bound" }
}

/**
 * The perspective switch: a small "<current> ▾" affordance opening a dropdown of all four views,
 * the current one marked selected. The [heightIn] minimum raises the tap target while the drawn
 * word stays small. Selecting a view closes the menu and calls [choose].
 */
@Composable
fun ViewMenu(
    mode: String,
    choose: (String) -> Unit
) {
    // The mode must be one of the four keys, because the label lookups below read
    // VIEW_WORDS[mode].
    pre(mode in VIEW_WORDS) { "unknown view mode" }
    val colors = Chief.colors
    // The open flag is local to this composition, and both the trigger and a dismiss change it.
    var open by remember { mutableStateOf(false) }

    // The outer Box puts the menu's anchor at the trigger's top-start corner.
    Box(contentAlignment = Alignment.TopStart) {
        // Tapping the trigger toggles the menu. Screen readers hear the current view's word as the
        // state, with an empty string if the lookup misses.
        Box(
            modifier = Modifier
                .heightIn(min = Tokens.Size.target)
                .clickable(role = Role.DropdownList) { open = !open }
                .semantics { stateDescription = VIEW_WORDS[mode].orEmpty() },
            contentAlignment = Alignment.Center
        ) {
            // For example, mode "team" draws "By person ▾".
            ChiefText("${VIEW_WORDS[mode]} ▾", ChiefType.small, color = colors.textSecondary, maxLines = 1)
        }
        // A tap outside or Back calls onDismissRequest, which only closes the menu and leaves the
        // mode as it was.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier.background(colors.surface)
        ) {
            // A LinkedHashMap iterates in insertion order, so rows appear as world, team, access,
            // list. The current key is drawn in the accent color and marked selected in semantics.
            VIEW_WORDS.forEach { (key, label) ->
                DropdownMenuItem(
                    text = {
                        ChiefText(
                            label,
                            ChiefType.small,
                            color = if (key == mode) colors.accent else colors.textPrimary
                        )
                    },
                    onClick = {
                        open = false
                        choose(key)
                    },
                    modifier = Modifier.semantics { selected = key == mode }
                )
            }
        }
    }
}

/**
 * Composes the whole World place. The model holds the state, the api reaches the server, open
 * passes navigation results out of the place, and details draws the body of an opened detail item
 * beneath the "Back to World" button.
 */
@Composable
fun WorldPlace(
    model: WorldModel,
    api: ChiefApi,
    open: (WorldOpen) -> Unit,
    details: @Composable (WorldItem) -> Unit,
) {
    // Work launched from this scope is cancelled when WorldPlace leaves composition, so loads
    // started from callbacks do not outlive the place.
    val scope = rememberCoroutineScope()
    val life = LocalLifecycleOwner.current
    val scroll = rememberScrollState()
    // Runs worldPlaceScroll with this scroll state and the model inside keepGoing. The effect
    // restarts only if the scroll state object itself is replaced.
    LaunchedEffect(scroll) { keepGoing { worldPlaceScroll(scroll, model) } }
    // A pending restore loads the scene if needed, waits one frame for layout,
    // then scrolls back, unless the tick or the Space changed meanwhile.
    val retry = model.restoreTick
    // Keyed on restoreTick, so every bump of the tick reruns the restore, and an effect still
    // running from an older tick is cancelled.
    LaunchedEffect(retry) {
        if (!model.restoring) return@LaunchedEffect
        // The tick and Space are captured before any suspension, so a change made during the load
        // or the frame wait can be detected afterwards.
        val tick = model.restoreTick
        val space = model.spaceId
        // The load runs only when there is no scene yet. An existing scene counts as loaded.
        val loaded = if (model.scene == null) model.load() else true
        // Waiting one frame lets the list lay out, so the scroll state knows a maximum large
        // enough for the saved offset.
        withFrameNanos { }
        if (loaded && model.restoreTick == tick && model.spaceId == space && model.restoring) {
            scroll.scrollTo(model.restoreOffset)
            // Passes the captured tick back, so the model learns which restore was completed.
            model.restored(tick)
        }
    }
    // Saving keeps the page bytes until the picker answers; a cancelled
    // picker writes nothing.
    val context = LocalContext.current
    // Holds the page bytes between launching the picker and its answer. writeWorldExport clears it
    // in either case.
    val download = remember { mutableStateOf<ByteArray?>(null) }
    // CreateDocument hands the callback a null Uri when the user cancels. writeWorldExport returns
    // early on null and writes nothing.
    val saving = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { target: Uri? ->
        writeWorldExport(context, model, download, target)
    }
    // Goes false on ON_STOP and back to true on the ON_START that follows. It is one of the keys
    // that decide whether a map host exists.
    var showSheet by remember { mutableStateOf(true) }
    // Bumped on each restart so the remember below always builds a fresh host, even if the other
    // key values look the same by the next composition.
    var overload by remember { mutableStateOf(0) }
    // The map is wanted only for the unscoped world, with no Space selected, and only once the
    // model reports a served edition.
    val mapWanted = model.spaceId == null && model.editionServed
    val origin = api.server.origin
    // A new WorldMapHost is built whenever the origin, the wanted-and-visible flag or the restart
    // counter changes. For example, ON_STOP flips the flag so the host becomes null, and ON_START
    // flips it back and bumps overload, so a brand-new host is built.
    val mapHost = remember(origin, mapWanted && showSheet, overload) {
        if (mapWanted && showSheet) {
            WorldMapHost(context, api.server.origin)
        } else {
            null
        }
    }
    // Keyed on the host instance, so the old host is released when a new one replaces it or when
    // the place leaves composition.
    DisposableEffect(mapHost) {
        onDispose {
            mapHost?.release()
        }
    }
    // Starts the page load, then gives it 15 seconds to report ready. Because the effect is keyed
    // on the host, building a new host cancels the old timeout.
    LaunchedEffect(mapHost) {
        if (mapHost == null) return@LaunchedEffect
        mapHost.load()
        delay(WorldMapReadinessTimeoutMs)
        if (mapHost.stage == WorldMapHost.Stage.LOADING) mapHost.unavailable("the page did not say it was ready")
    }
    // Only a host that is not UNAVAILABLE and has a view drives the atlas layout. Otherwise the
    // fallback list below is shown.
    val activeMapHost = mapHost
        ?.takeIf { it.stage != WorldMapHost.Stage.UNAVAILABLE && it.view != null }
    val mapStage = mapHost?.stage
    // The stage is a key too, so the host is released as soon as it turns UNAVAILABLE, while the
    // remembered instance stays until its own keys change.
    LaunchedEffect(mapHost, mapStage) {
        if (mapHost != null && mapHost.stage == WorldMapHost.Stage.UNAVAILABLE) mapHost.release()
    }
    // Connect and load the scene for this Space, then keep watching for updates.
    LaunchedEffect(api, model.spaceId) {
        // Connects before the first load. A new api or Space restarts the effect, which reconnects
        // and reloads for the new scope.
        model.connect(api)
        model.load()
        keepGoing {
            // Runs in this effect's scope, so a restart for a new api or spaceId replaces it.
            worldPlaceRefresh(life, model)
        }
    }
    // The map page is dropped while the screen is stopped and rebuilt when it
    // starts again.
    DisposableEffect(life, api) {
        // The observer writes Compose state directly, so its changes drive the host remember
        // above.
        val watcher = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> showSheet = false
                // A lifecycle replays ON_CREATE and ON_START to an observer added while it is
                // already started. Because showSheet starts true, that replay does not trigger a
                // second load; only a start after a real stop reloads.
                Lifecycle.Event.ON_START -> if (!showSheet) {
                    showSheet = true
                    overload += 1
                    // Runs on the composition scope, so this load is cancelled if the place is
                    // disposed.
                    scope.launch { model.load() }
                }
                else -> Unit
            }
        }
        life.lifecycle.addObserver(watcher)
        // Removing the observer here also keeps a stale observer from outliving a change of
        // lifecycle owner or api.
        onDispose { life.lifecycle.removeObserver(watcher) }
    }
    // Let the model expire the scene once its `expiresAt` passes; a single
    // wait lasts at most 30 seconds.
    val scene = model.scene
    // Keyed on the expiry value, so a scene with a new expiresAt cancels the old wait.
    LaunchedEffect(scene?.expiresAt) {
        scene?.let { current ->
            val end = ChiefTime.date(current.expiresAt)
            // A null date means ChiefTime.date could not read expiresAt. The wait is then 0, and
            // the check below runs on the next dispatch.
            val wait = if (end == null) {
                0L
            } else {
                // The remaining time is clamped into 0..30 000 ms. For example, an expiry 10
                // seconds away waits 10 000 ms, and one already past gives a negative number that
                // is raised to 0.
                Duration.between(Instant.now(), end).toMillis().coerceIn(0L, 30_000L)
            }
            delay(wait)
            // Expires only when the current scene still carries the expiry this wait was started
            // for.
            if (model.scene?.expiresAt == current.expiresAt) model.expire()
        }
    }
    // The same for the served edition, matched by the revision this timer
    // was launched under.
    val agingEdition = model.edition
    // Keyed on both revision and expiry, so a new edition or a moved expiry restarts the wait.
    LaunchedEffect(agingEdition?.revision, agingEdition?.expiresAt) {
        agingEdition?.let { agedOut ->
            val end = ChiefTime.date(agedOut.expiresAt)
            val wait = if (end == null) {
                0L
            } else {
                Duration.between(Instant.now(), end).toMillis().coerceIn(0L, 30_000L)
            }
            delay(wait)
            // The revision captured when this timer launched is passed on, leaving the match to
            // expireEdition.
            model.expireEdition(agedOut.revision)
        }
    }
    // The bridge exists only while a host does, even one still loading, so Ready messages can
    // reach the model.
    mapHost?.let { host -> WorldMapBridge(host, model, api, scope, open) }
    val subject = model.mapSubject
    // Keyed on the subject, so choosing a new subject resets the read count to 0 and the next read
    // again counts as the first.
    var focusReads by remember(subject) { mutableStateOf(0) }
    // Read the focus of the map subject, from the map page when it has it,
    // otherwise from the server. Only the first read reports progress.
    LaunchedEffect(subject, focusReads) {
        // On the first read, progress is reported and the map page's cached answer is tried. Later
        // reads, which follow a filing, always go to the server and report only on success.
        if (subject == null) return@LaunchedEffect
        if (focusReads == 0) model.aboutReading(subject)
        try {
            val cached = if (focusReads == 0) mapHost?.about(subject) else null
            val focus = cached ?: run {
                // When the server read fails and Boundary.fails(failure) holds, a generic error is
                // reported on the first read. An inner failure that Boundary.contains is
                // swallowed, and the original failure is then rethrown.
                val fetched = try {
                    api.world.focus(subject, null, model.zone)
                } catch (failure: Throwable) {
                    if (Boundary.fails(failure)) {
                        try {
                            if (focusReads == 0) {
                                model.aboutRead(subject, null, ChiefError.wentWrong().message)
                            }
                        } catch (inner: Throwable) {
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw failure
                }
                // Gives the server's answer to the map host, so a later first read can be served
                // by host.about.
                mapHost?.keep(fetched)
                fetched
            }
            // Stores the about text together with the focus lines converted by FilingFocus.bursts,
            // with no error.
            model.aboutRead(subject, focus.about, null, FilingFocus.bursts(focus.focus))
        } catch (error: ChiefError) {
            // Only ChiefError is caught here. Any other throwable rethrown above leaves the
            // effect.
            if (focusReads == 0) model.aboutRead(subject, null, error.message)
        }
    }
    // A new map selection raises the sheet from its peek.
    var sheetStop by remember { mutableStateOf(WorldSheetStop.PEEK) }
    val mapSelection = model.mapSelection
    LaunchedEffect(mapSelection) {
        // Only lifts the sheet from PEEK to HALF. A sheet already at HALF or FULL stays put, and
        // clearing the selection does not lower it.
        if (mapSelection != null && sheetStop == WorldSheetStop.PEEK) sheetStop = WorldSheetStop.HALF
    }
    // Back closes an open source or detail first, then steps back in the model.
    BackHandler(model.canBack || model.sourceHandle != null || model.detail != null) {
        when {
            model.sourceHandle != null -> model.closeChild()
            model.detail != null -> model.closeChild()
            else -> model.back()
        }
    }
    // Otherwise Back goes back inside the map page while it can.
    BackHandler(
        activeMapHost?.canGoBack == true
            && model.sourceHandle == null
            && model.detail == null
    ) {
        // Passes -1 to step the map page one entry back in its own history.
        activeMapHost?.pageBackForward?.invoke(-1)
    }
    val source = model.sourceHandle
    // True while a source or detail is open. It hides the fallback list and is handed to
    // WorldAtlas.
    val detail = source != null || model.detail != null
    // Stores the bytes before launching the picker, so the result callback finds them. The name is
    // the scope label, such as "Team.json", or "World.json" when there is no scene.
    val save: (ByteArray) -> Unit = { page ->
        download.value = page
        saving.launch("${scene?.scopeLabel ?: "World"}.json")
    }
    // Children are stacked in order, so the source or detail column, drawn last on an opaque
    // background, covers the map or list.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (activeMapHost != null) {
            WorldAtlas(
                activeMapHost,
                sheetStop,
                { sheetStop = it },
                detail,
                { WorldHeader(model, scene, scope, save) },
            ) {
                // The sheet shows, in order of preference, the selected item, then the map
                // subject, then the list.
                val item = scene?.items?.firstOrNull { item -> item.id == model.selected }
                // This scroll state belongs to the sheet content, separate from the list's scroll
                // state that restore and worldPlaceScroll use.
                val itemScroll = rememberScrollState()
                if (item != null) {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(itemScroll)
                            .padding(start = Tokens.Space.s4, end = Tokens.Space.s4, bottom = Tokens.Space.s6)
                    ) {
                        // The item pane scrolls on its own state, so reading an item does not
                        // disturb the list offset kept for restore.
                        WorldItemContent(item, scene, model, scope)
                    }
                } else if (subject != null) {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(itemScroll)
                            .padding(start = Tokens.Space.s4, end = Tokens.Space.s4, bottom = Tokens.Space.s6)
                    ) {
                        // A filing bumps focusReads, which reruns the focus read from the server,
                        // and reads the world again, whose edition carries the filed lines.
                        WorldSubjectContent(subject, model, open, api, scope, { focusReads = focusReads + 1; scope.launch { model.load() } })
                    }
                } else {
                    // The list uses the shared scroll state, so saved offsets and restores apply
                    // to it.
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(scroll)
                            .padding(start = Tokens.Space.s4, end = Tokens.Space.s4, bottom = Tokens.Space.s6)
                    ) {
                        // mapLine is false because the map is visible. Focusing the search field
                        // raises the sheet to FULL, giving room for results.
                        WorldListBody(model, scene, scope, false, { sheetStop = WorldSheetStop.FULL })
                    }
                }
            }
        } else if (!detail) {
            // Without the map page a selected item gets its own page,
            // otherwise the list is shown.
            val fallbackItem = scene?.items?.firstOrNull { item -> item.id == model.selected }
            // With no usable map, a selected item replaces the whole list page.
            if (fallbackItem != null) {
                WorldItemPage(fallbackItem, scene, model, scope)
            } else {
                // The subtitle appears only for Space-scoped scenes, as "<scopeLabel> ·
                // <summary>".
                PlacePage(
                    place = Place.WORLD,
                    state = scroll,
                    more = worldMore(model, scene, scope, save),
                    subtitle = scene?.takeIf { scene -> scene.scopeKind == "space" }
                        ?.let { scene ->
                            "${scene.scopeLabel} · ${scene.summary}"
                        },
                ) {
                    // Shows the "map unavailable" line whenever no Space is selected, because in
                    // this branch the map is not in use.
                    WorldListBody(model, scene, scope, model.spaceId == null, {})
                }
            }
        }
        // A source takes precedence over a detail, and each covers the whole place on the
        // background color.
        if (source != null) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Chief.colors.bg),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) { // Back here closes the source.
                // Closes the source through the model, the same path that Back takes.
                WorldButton(title = "Back to World", kind = ButtonKind.QUIET) { model.closeChild() }
                MemoryReaderPage(model = model.reader, handle = source, scope = scope)
            }
        } else {
            // Only when no source is open does a detail item get its own overlay.
            model.detail?.let { item ->
                // Back here closes the detail rather than leaving the place.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Chief.colors.bg),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    WorldButton(title = "Back to World") { model.closeChild() }
                    details(item)
                }
            }
        }
    }
}

/** How long the map page may take to report ready before it counts as unavailable. */
private const val WorldMapReadinessTimeoutMs = 15_000L

/**
 * The draggable bottom sheet.
 *
 * It rests at one of the [WorldSheetStop] heights. A tap on the handle moves it between stops,
 * and a vertical drag follows the finger and, on release, settles on the nearest stop, with the
 * fling velocity nudging the choice. The surface carries depth (a shadow plus a hairline).
 */
@Composable
fun WorldSheet(
    stop: WorldSheetStop,
    onStop: (WorldSheetStop) -> Unit,
    room: Dp,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    val colors = Chief.colors
    val density = LocalDensity.current
    val motion = rememberAnimationsOn()
    val scope = rememberCoroutineScope()
    val shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)
    // Remembered without keys, so the height persists across stop changes and is only driven by
    // the effect or a drag.
    val height = remember { Animatable(worldSheetHeight(stop, room), Dp.VectorConverter) }
    // True from drag start until settle runs. While it is true, the stop effect does not animate,
    // so it does not fight the finger.
    var dragging by remember { mutableStateOf(false) }

    // Ease to the committed stop whenever it or the drawn area changes, unless a drag owns the
    // height.
    LaunchedEffect(stop, room) {
      // A stop change that arrives mid-drag is skipped here. settle then animates to the stop it
      // chooses.
      if (!dragging) {
        val target = worldSheetHeight(stop, room)
        // When reduced motion is on, the sheet snaps instead of easing over 250 ms.
        if (motion) height.animateTo(target, tween(250)) else height.snapTo(target)
      }
    }

    val peek = worldSheetHeight(WorldSheetStop.PEEK, room)
    // The peek and full heights bound every drag. For example, at density 2 a drag delta of +100
    // px is 50 dp downward, which lowers a 400 dp sheet to 350 dp, never below peek or above full.
    val full = worldSheetHeight(WorldSheetStop.FULL, room)
    // Both change only when the committed stop or its callback changes, so the drag handle
    // isn't rebuilt every frame.
    val onToggle = remember(stop, onStop) {
      { onStop(if (stop == WorldSheetStop.PEEK) WorldSheetStop.FULL else WorldSheetStop.PEEK) }
    }
    // Does nothing when the sheet is already FULL, so the expand action cannot re-send the same
    // stop.
    val onExpand = remember(stop, onStop) {
      { if (stop != WorldSheetStop.FULL) onStop(WorldSheetStop.FULL) }
    }

    // Drag owns the height directly (no per-frame animation): moving the sheet is
    // an explicit user input, so it is exempt from the reduced-motion rule.
    val move: (Float) -> Unit = remember(scope, height, density, peek, full) {
      { delta: Float ->
        scope.launch { height.snapTo((height.value - with(density) { delta.toDp() }).coerceIn(peek, full)) }
      }
    }
    // On release, settle shifts the height by velocity × 0.2 / density dp. For example, with a
    // height of 500 dp, velocity −1000 px/s and density 2, the projection is 600 dp. For room 800
    // the stops are 116, 400 and 744, and 744 is nearest (144 away against 200), so the sheet
    // settles FULL. settle then clears dragging, reports the stop and moves the height there.
    val dragState = rememberDraggableState(move)
    // On release, project the fling a little and settle on the nearest stop: eased with no
    // overshoot, or snapped when reduced motion is on.
    val settle: suspend (Float) -> Unit =
      { velocity: Float ->
        val released = height.value - (velocity * 0.2f / density.density).dp
        val settled = WorldSheetStop.entries.minBy { abs((worldSheetHeight(it, room) - released).value) }
        dragging = false
        onStop(settled)
        val target = worldSheetHeight(settled, room)
        if (motion) height.animateTo(target, tween(250)) else height.snapTo(target)
      }

    // Shadow first, then the surface and its hairline.
    Column(
      verticalArrangement = Arrangement.Top,
      modifier = modifier
        .fillMaxWidth()
        .height(height.value)
        .shadow(12.dp, shape)
        .background(colors.surface, shape)
        .border(Tokens.Border.hairline, colors.line, shape),
        horizontalAlignment = Alignment.Start) {
      // Drag handle — the affordance that this surface moves. A tap moves it between stops;
      // a vertical drag settles on the nearest stop. Its height is constant; the container's
      // height is what changes.
      Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
          .fillMaxWidth()
          .heightIn(min = 24.dp)
          .draggable(
            state = dragState,
            orientation = Orientation.Vertical,
            onDragStarted = { dragging = true },
            onDragStopped = { velocity -> settle(velocity) },
          )
          .clickable(
            role = Role.Button,
            onClick = { if (stop == WorldSheetStop.FULL) onStop(WorldSheetStop.PEEK) else onToggle() },
          )
          .semantics {
            // At FULL, accessibility offers collapse, which goes to PEEK through onToggle.
            // Otherwise it offers expand to FULL. Each returns true, marking the action as
            // handled.
            if (stop == WorldSheetStop.FULL) {
              collapse { onToggle(); true }
            } else {
              expand { onExpand(); true }
            }
          },
      ) {
        // A fixed 36×5 dp pill; only the container's height changes with the sheet.
        Box(
          modifier = Modifier
            .size(width = 36.dp, height = 5.dp)
            .background(colors.lineStrong, RoundedCornerShape(50))
        )
      }
      // Fills the rest of the sheet; the content aligns to its top so it stays under the
      // handle however far the sheet is dragged.
      Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) { content() }
    }
}

/** Summary of how much of the world Chief has mapped. Expandable on tap. */
@Composable
fun Coverage(scene: WorldScene, matchCount: Int, showMatching: Boolean) {
    // The count reads "12" when everything mapped is displayed, otherwise for example "8 of 12". A
    // query adds a lead such as "3 matching, of 8 of 12".
    val c = Chief.colors
    var expanded by remember { mutableStateOf(false) }
    val mapped = if (scene.coverage.displayed == scene.coverage.mapped) "${scene.coverage.mapped}"
                 else "${scene.coverage.displayed} of ${scene.coverage.mapped}"
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1), horizontalAlignment = Alignment.Start) {
        // Tapping toggles the details, and the trailing arrow switches between › and ▴ to match.
        Box(Modifier.heightIn(min = Tokens.Size.target).clickable(role = Role.Button) { expanded = !expanded },
            contentAlignment = Alignment.CenterStart) {
            ChiefText(
                "Chief has mapped ${if (showMatching) "$matchCount matching, of " else ""}$mapped · How it knows ${if (expanded) "▴" else "›"}",
                style = ChiefType.small, color = c.textSecondary,
            )
        }
        // The expanded view lists what was read and the gaps. A remaining count is added only when
        // it is positive.
        if (expanded) {
            Eyebrow("Read now")
            scene.coverage.acquired.forEach { ChiefText(it, style = ChiefType.small, color = c.textSecondary) }
            Eyebrow("Gaps")
            scene.coverage.gaps.forEach { ChiefText(it, style = ChiefType.small, color = c.textSecondary) }
            if (scene.coverage.remaining > 0)
                ChiefText("${scene.coverage.remaining} more known items are beyond this map.", style = ChiefType.small, color = c.textMuted)
        }
    }
}

/**
 * Draws the list side of the place. It shows the map notice, the model notice, then one of four
 * states chosen in order: loading, no scene, nothing mapped with no query, or the search field
 * with grouped results. searching is called when the search field gains focus.
 */
@Composable
fun WorldListBody(model: WorldModel, current: WorldScene?, scope: CoroutineScope, mapLine: Boolean, searching: () -> Unit) {
    // Opens other places of the shell from the onboarding links.
    val shellOpen = LocalOpenPlace.current
    ManageColumn {
        if (mapLine) {
            ChiefText(
                "The map is unavailable right now.",
                ChiefType.small,
                Chief.colors.textSecondary,
            )
        }
        // A model notice shows above any content, whichever state follows.
        model.notice?.let { ChiefText(it, ChiefType.small, Chief.colors.warning) }
        when {
            // With no scene yet, a load in progress shows the reading line instead of the empty
            // state.
            current == null && model.loading -> ChiefText("Reading your world…", ChiefType.small, Chief.colors.textSecondary)
            // No scene and no load in progress, for example after a failed read. The action
            // reloads through worldListBodyLoad on the given scope.
            current == null -> EmptyState(
                icon = ChiefIcon.WORK,
                title = "Nothing to show yet",
                message = "Your agents, Spaces, caps and what waits for your answer appear once current access is validated.",
                action = EmptyAction(
                    title = "Read again",
                    kind = ButtonKind.SECONDARY,
                    perform = {
                        scope.launch { worldListBodyLoad(model) }
                    },
                ),
            )
            // Applies only when the query is empty. A scene with no items but a leftover query
            // falls through to the search branch and shows "Nothing matches", keeping the field
            // available for clearing.
            current.items.isEmpty() && model.query.isEmpty() -> {
                EmptyState(
                    icon = ChiefIcon.WORK,
                    title = "Nothing mapped yet",
                    message = "Chief draws your world from what it reads: your projects, the people in them, and what connects them.",
                    action = EmptyAction("Add a connection", perform = { shellOpen(Place.KEYS) }),
                )
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    ManageLink("Put Chief on a computer ›", onClick = { shellOpen(Place.AGENTS) })
                    ManageLink("Join a space ›", onClick = { shellOpen(Place.SPACES) })
                }
            }
            else -> {
                // Any edit cancels a pending scroll restore first, so a late restore cannot jump
                // away from the new results.
                ChiefField(
                    value = model.query,
                    onValueChange = { model.cancelRestoration(); model.query = it },
                    placeholder = "Find a subject, a person or an agent",
                    modifier = Modifier.fillMaxWidth().onFocusChanged { if (it.isFocused) searching() },
                )
                // Matches case-insensitively anywhere in title and summary, joined by a space. For
                // example, "design" does not match a title ending "de" followed by a summary
                // starting "sign".
                val filtered = current.items.filter {
                    model.query.isEmpty() || (it.title + " " + it.summary).contains(model.query, ignoreCase = true)
                }
                if (filtered.isEmpty()) {
                    // The echoed query is cut to 200 characters. Clear also cancels restoration
                    // before emptying the query.
                    ManageEmptyLine(
                        words = "Nothing matches “${model.query.take(200)}”.",
                        action = EmptyAction("Clear", kind = ButtonKind.SECONDARY, perform = { model.cancelRestoration(); model.query = "" }),
                    )
                } else {
                    WorldGroups(current, filtered, model)
                }
                // The matching count is shown only while a query is set.
                Coverage(current, filtered.size, model.query.length > 0)
            }
        }
    }
}

/** Ties the place to the theme module: contrast rungs, reduced motion, scale. */
@Composable
fun worldTheme(): WorldTheme {
    // Builds the theme sent to the map page. High contrast holds only for the two contrast
    // palettes.
    val colors = Chief.colors
    // An out-of-range font scale is clamped into 0.5..4.0. For example, 5.0 becomes 4.0 and 0.3
    // becomes 0.5.
    return WorldTheme(
        dark = colors.dark,
        highContrast = colors == Palette.darkContrast || colors == Palette.lightContrast,
        reducedMotion = !rememberAnimationsOn(),
        // A non-finite font scale falls back to 1.0.
        textScale = LocalDensity.current.fontScale.toDouble().takeIf { abs(it) <= Double.MAX_VALUE }?.coerceIn(0.5, 4.0) ?: 1.0,
    )
}

// Hides the world on stop and reloads it when the app comes back after a stop.
private fun onWorldLifecycleEvent(
    stopped: Ref.BooleanRef,
    model: WorldModel,
    scope: CoroutineScope,
    active: MutableState<Boolean>,
    visits: MutableState<Int>,
    event: Lifecycle.Event
) {
    // The stopped flag makes ON_START act only after a real ON_STOP. A return then shows the world
    // again, bumps the visit count and reloads. A failure that Boundary.contains is swallowed and
    // reported with Boundary.workEnded; any other failure is rethrown.
    try {
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                stopped.element = true
                active.value = false
                model.hide()
            }

            Lifecycle.Event.ON_START -> if (stopped.element) {
                stopped.element = false
                active.value = true
                visits.value = visits.value + 1
                scope.launch { model.load() }
            }

            else -> Unit
        }
    } catch (e: Throwable) {
        if (!Boundary.contains(e)) throw e
        Boundary.workEnded()
    }
}

/**
 * Writes the pending export to the picked document and reports the outcome to the model.
 */
internal fun writeWorldExport(
    context: Context,
    model: WorldModel,
    pendingBytes: MutableState<ByteArray?>,
    document: Uri?
) {
    // The bytes are taken and cleared before anything else, so a later picker answer can never
    // reuse them.
    val bytes = pendingBytes.value
    pendingBytes.value = null
    // A cancelled picker or missing bytes returns without reporting any result.
    if (document == null || bytes == null) return
    try {
        // When openOutputStream returns null, the IOException below reports a failure. use closes
        // the stream even if the write throws.
        context.contentResolver.openOutputStream(document)?.use { it.write(bytes) }
            ?: throw IOException("No document output")
        model.exportResult(true)
    } catch (_: IOException) {
        model.exportResult(false)
    } catch (_: SecurityException) {
        model.exportResult(false)
    }
}

private fun backFromWorld(model: WorldModel) {
    model.back()
}

private fun backFromMap(host: WorldMapHost?) {
    host?.back()
}

/**
 * Stores the bytes, then asks the picker for a name made from the first 12 characters of the
 * revision. For example, revision "abcdef0123456789" gives chief-world-abcdef012345.json.
 */
private fun launchWorldExport(
    document: ManagedActivityResultLauncher<String, Uri?>,
    scene: WorldScene?,
    pendingBytes: MutableState<ByteArray?>,
    bytes: ByteArray
) {
    pendingBytes.value = bytes
    document.launch(
        "chief-world-${scene?.revision?.take(12)}.json"
    )
}

private fun selectSheetStop(sheetStop: MutableState<WorldSheetStop>, required: WorldSheetStop) {
    sheetStop.value = required
}

private fun backFromSheet(model: WorldModel) {
    model.back()
}

private fun closeSheetChild(model: WorldModel) {
    model.closeChild()
}

/**
 * Connects a map host to the model for as long as both stay in composition. Page messages go in
 * through host.onMessage. Model deliveries, theme changes and selections go out through effects
 * keyed on the host.
 */
@Composable
fun WorldMapBridge(
    host: WorldMapHost,
    model: WorldModel,
    api: ChiefApi,
    scope: CoroutineScope,
    onOpen: (WorldOpen) -> Unit
) {
    // Built once per composition. The version string is cut to 40 characters and the locale tag,
    // such as "en-US", to 35.
    val active = remember {
        WorldHostInfo(
            appVersion = "0.1.12935".take(40),
            locale = Locale.getDefault().toLanguageTag().take(35)
        )
    }
    val visualTheme = worldTheme()
    // These holders let the long-lived message handler read the latest theme, opener and api
    // without registering itself again.
    val nativeTheme = rememberUpdatedState(visualTheme)
    val opener = rememberUpdatedState(onOpen)
    val latestApi = rememberUpdatedState(api)
    // Focus requests currently being read for this host.
    val openedItems = remember(host) { LinkedHashSet<String>() }
    DisposableEffect(host) {
        // The handler is set when the host appears and cleared on dispose, so a released host's
        // messages reach nothing.
        host.onMessage = lambda@{ event: WorldPageMessage ->
            when (event) {
                is WorldPageMessage.Ready -> {
                    // On Ready, the page first gets the theme and the last insets, then the model
                    // data.
                    host.theme(nativeTheme.value)
                    host.insets(host.lastInsets)
                    host.deliver(model, active)
                }

                is WorldPageMessage.Seen -> {
                    // Reports a revision as seen only when takeSeen accepts it, so the page's
                    // repeated reports do not all launch.
                    if (host.takeSeen(event.revision)) scope.launch {
                        worldMapBridgeSeen(event, latestApi)
                    }
                }

                is WorldPageMessage.FocusRequest -> {
                    // At most eight reads at once, and one per request id.
                    if (
                        openedItems.size >= 8 ||
                        openedItems.contains(event.requestId)
                    ) {
                        // For example, a ninth concurrent request, or a repeat of an id still
                        // being read, is answered at once with code "unavailable" and a retry
                        // message.
                        host.focusError(
                            event.requestId,
                            "unavailable",
                            "Too many details are being read at once. Try again.",
                            true
                        )
                        return@lambda
                    }
                    // The id is recorded before the read launches, so a repeat that arrives before
                    // the read starts is already rejected.
                    openedItems.add(event.requestId)
                    scope.launch {
                        worldMapBridgeFocus(event, host, openedItems, model, latestApi)
                    }
                }

                is WorldPageMessage.Select -> model.chooseFromMap(event.subject)

                is WorldPageMessage.Open -> {
                    // The target is resolved against the edition's wire form. An Original handle
                    // opens as evidence inside the model; any other action goes to the latest
                    // opener.
                    when (
                        val action =
                            WorldBridge.resolve(
                                event.target,
                                model.edition?.wire
                            )
                    ) {
                        is WorldOpen.Original -> scope.launch { model.openEvidence(action.handle) }
                        else -> opener.value(action)
                    }
                }

                else -> Unit
            }
        }
        onDispose {
            host.onMessage = null
        }
    }
    // Every new editionTick delivers the model to the page again.
    val revision = model.editionTick
    LaunchedEffect(host, revision) { host.deliver(model, active) }
    LaunchedEffect(host, visualTheme) { host.theme(visualTheme) }
    val nativeId = model.mapSelection
    LaunchedEffect(host, nativeId) {
        // A selection that came from the page itself is not sent back to it.
        if (!model.selectedByMap) host.select(nativeId)
    }
}

/**
 * An id missing from the scene gets the generic title "Related item".
 */
internal fun relatedItemTitle(scene: WorldScene, id: String): String =
    scene.items.firstOrNull { it.id == id }?.title ?: "Related item"

/**
 * The reason is checked before the code, so memory_unavailable wins whatever the code is. Any
 * unlisted code maps to "unavailable".
 */
fun focusCode(error: ChiefError): String =
    when {
        error.reason == "memory_unavailable" -> "memory_unavailable"
        error.code == ChiefError.Code.NOT_FOUND -> "not_found"
        error.code == ChiefError.Code.CONFLICT -> "conflict"
        error.code == ChiefError.Code.INVALID_INPUT -> "invalid_input"
        else -> "unavailable"
    }

fun SemanticsPropertyReceiver.clearSemantics() = Unit

fun sheetAccessibilityDescription(): String = "a sheet within the room"

/**
 * Clamps the new offset between fullOffset and collapsedOffset. For example, full 0, collapsed
 * 600, offset 580 and a drag of +50 give 630, which is clamped to 600 and snapped in a coroutine.
 */
private fun dragWorldSheet(
    scope: CoroutineScope,
    offset: Animatable<Float, *>,
    density: Density,
    fullOffset: Float,
    collapsedOffset: Float,
    dragAmount: Float
) {
    scope.launch {
        with(density) {
            val current = maxOf(fullOffset, minOf(collapsedOffset, offset.value + dragAmount))
            offset.snapTo(current)
        }
    }
}

/**
 * Lays out the visible items by the model's mode. The view menu sits in the section's actions and
 * switches mode through lens; a row tap chooses the item by id.
 */
@Composable
fun WorldGroups(scene: WorldScene, visible: List<WorldItem>, m: WorldModel) {
    val view: @Composable RowScope.() -> Unit = { ViewMenu(m.mode, m::lens) }
    val row: @Composable (WorldItem) -> Unit = { it: WorldItem -> WorldRow(it, false) { m.choose(it.id) } }
    when (m.mode) {
        // List: one flat, sorted catalog of the visible items.
        "list" -> ManageSection("All", actions = view) {
            // Sorting by title keeps the list alphabetical, independent of the order of the visible items.
            ManageList(visible.sortedBy { it.title.lowercase() }, row = row)
        }
        // People & agents: each person followed by the agents under them (nested), then the
        // remaining agents flat.
        "team" -> {
            // Only items with role "person" or "agent" appear in this view. Items with other roles
            // are left out.
            val people = visible.filter { it: WorldItem -> it.role == "person" }
            val agents = visible.filter { it: WorldItem -> it.role == "agent" }
            // Agents owned by a person nest under that person; any other agent is listed flat.
            val under: (WorldItem) -> List<WorldItem> = { p: WorldItem ->
                agents.filter { a: WorldItem -> ownerId(a, scene) == p.id }
            }
            // Agents already nested under a person are collected, so they are not listed again in
            // the flat tail.
            val underId = people.flatMap(under).map { it: WorldItem -> it.id }.toSet()
            // For example, person P with agent A linked to P, and agent B with no person link,
            // give (P, flat), (A, nested), (B, flat). An agent whose person is filtered out by the
            // query joins the flat tail.
            val pairs = people.flatMap { p: WorldItem ->
                listOf(p to false) + under(p).map { it to true }
            } + agents.filter { a: WorldItem -> a.id !in underId }.map { it to false }
            ManageSection("People & agents", actions = view) {
                if (pairs.isEmpty()) CardEmptyLine("No people or agents on this map")
                else ManageList(pairs, row = { (item, nested): Pair<WorldItem, Boolean> ->
                    WorldRow(item, nested) { m.choose(item.id) }
                })
            }
        }
        // Access: the caps and spaces on the map.
        "access" -> {
            // Any role other than cap or space is left out of this view.
            val held = visible.filter { it: WorldItem -> it.role == "cap" || it.role == "space" }
            ManageSection("Current access", actions = view) {
                if (held.isEmpty()) CardEmptyLine("No caps or spaces on this map")
                else ManageList(held, row = row)
            }
        }
        else -> {
            // Per-context "show more" set; keyed on the scene revision so a new revision closes
            // every group again.
            val open = remember(scene.revision) { mutableStateOf(setOf<String>()) }
            // Only the first five contexts show until the overflow link is used or a query is set.
            val overview = remember(scene.revision) { mutableStateOf(false) }
            // Only contexts with at least one visible member are kept, in the scene's context
            // order.
            val contextRoots = scene.contexts.filter { ctx -> visible.any { it.context == ctx.id } }
            val rootShown = if (overview.value || m.query.isNotEmpty()) contextRoots else contextRoots.take(5)
            // Each group shows three members until opened. For example, 7 members show 3 and a "4
            // more ›" link; a query or an opened group shows all 7.
            rootShown.forEachIndexed { n, ctx ->
                val members = visible.filter { it.context == ctx.id }
                // Members come only from the visible items; the open set only changes how many
                // of them show.
                val shown = if (m.query.isNotEmpty() || ctx.id in open.value) members else members.take(3)
                // Footer: an "N more ›" link that opens the whole group; the count is this
                // group's hidden members.
                val footer: (@Composable () -> Unit)? =
                    if (shown.size < members.size) ({
                        ManageLink(
                            "${members.size - shown.size} more ›",
                            Modifier.padding(horizontal = 14.dp),
                        ) { open.value = open.value + ctx.id }
                    }) else null
                // The view menu appears only on the first context group.
                ManageSection(ctx.title, actions = {
                    if (n == 0) ViewMenu(m.mode, m::lens)
                }) { ManageList(shown, row = row); footer?.invoke() }
            }
            // For example, 8 contexts with 5 shown add "3 more contexts ›", which reveals all of
            // them until the revision changes.
            if (rootShown.size < contextRoots.size) {
                ManageLink(
                    "${contextRoots.size - rootShown.size} more contexts ›",
                ) { overview.value = true }
            }
        }
    }
}

/** The person an agent works for on the map: the first person a link joins it to. */
private fun ownerId(agent: WorldItem, scene: WorldScene): String? {
    // People are taken from all scene items, not only the visible ones. The first link, in scene
    // order, that joins the agent to a person gives the owner, whichever end the agent is on.
    val people = scene.items.filter { it.role == "person" }.map { it.id }.toSet()
    return scene.links.firstNotNullOfOrNull { link ->
        when (agent.id) {
            link.from -> link.to.takeIf { it in people }
            link.to -> link.from.takeIf { it in people }
            else -> null
        }
    }
}

/**
 * Shows one item with its facts, its actions, the links that touch it, and the evidence behind
 * those links.
 */
@Composable fun WorldItemContent(item: WorldItem, scene: WorldScene, model: WorldModel, scope: CoroutineScope) {
    val colors = Chief.colors
    val connections = scene.links.filter { it.from == item.id || it.to == item.id }
    val name: (String) -> String = { key -> relatedItemTitle(scene, key) }
    ManageColumn {
        // Back here steps back in the model rather than closing a child.
        WorldButton("Back to World") { model.back() }
        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2), horizontalAlignment = Alignment.Start,) {
            ChiefText(
                text = item.title, type = ChiefType.heading, color = colors.text,
                modifier = Modifier.semantics { heading() },
            )
            // For example, role "agent" with provenance "recorded" reads "Agent · Recorded
            // evidence".
            ChiefText(
                text = "${item.role.replaceFirstChar { it.uppercase() }} · ${basis(item.provenance)}",
                type = ChiefType.small, color = colors.textSecondary,
            )
            item.state?.let { ChiefText(text = it, type = ChiefType.body, color = colors.text) }
            ChiefText(text = item.qualification, type = ChiefType.small, color = colors.textSecondary)
            Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.Top) {
                // One evidence button is added per evidence entry, each opening its own entry.
                item.evidence.forEach { evidence ->
                    WorldButton("Open evidence", ButtonKind.SECONDARY) { scope.launch { openLinkEvidence(model, evidence) } }
                }
                // A Space id such as "space:abc" scopes the place to "abc". Otherwise an href
                // gives a details button, but only when the item has no evidence of its own.
                if (item.role == "space" && item.id.startsWith("space:")) {
                    WorldButton("Explore this space", ButtonKind.SECONDARY) { model.scope(item.id.removePrefix("space:")) }
                } else if (item.href != null && item.evidence.isEmpty()) {
                    WorldButton("Open details", ButtonKind.SECONDARY) { model.openDetail(item) }
                }
            }
        }
        ManageSection("Connected") { WorldItemLinks(connections, item, name, model) }
        // Evidence from every connection is pooled. The section is shown only when at least one
        // entry exists.
        val evidence = connections.flatMap { it.evidence }
        if (evidence.isNotEmpty()) {
            ManageSection("Why Chief thinks so") { WorldItemWhy(evidence, scope, model) }
        }
    }
}

/**
 * Person falls to WORK here, but WorldRow draws an avatar for people instead of this icon.
 */
internal fun worldIcon(role: String): ChiefIcon = when (role) {
    "cap" -> ChiefIcon.CAP
    "agent" -> ChiefIcon.AGENT
    "space" -> ChiefIcon.SPACE
    "subject", "intention", "decision" -> ChiefIcon.FOLDER
    else -> ChiefIcon.WORK
}

/**
 * Persons get an avatar from their title; every other role gets the icon from worldIcon. bordered
 * marks nested agents in the team view.
 */
@Composable
fun WorldRow(item: WorldItem, bordered: Boolean, onClick: () -> Unit) {
    PageRow(
        title = item.title,
        subtitle = item.summary,
        leading = {
            if (item.role == "person") {
                PersonAvatar(item.title, null, size = 32.dp)
            } else {
                Glyph(icon = worldIcon(item.role), size = 32.dp)
            }
        },
        bordered = bordered,
        onClick = onClick,
    )
}

/**
 * Any value other than "stated" or "recorded", including an empty one, reads as a suggestion.
 */
fun basis(value: String): String {
    return when (value) {
        "stated" -> "You stated"
        "recorded" -> "Recorded evidence"
        else -> "Chief suggests"
    }
}

@Composable
fun WorldButton(
    title: String,
    kind: ButtonKind = ButtonKind.QUIET,
    onClick: () -> Unit,
) {
    // The title must not be empty, since it is the button's only label.
    pre(title.isNotEmpty()) { "an action has words" }
    ChiefButton(
        onClick = onClick,
        kind = kind,
    ) {
        Text(title)
    }
}
