package ai.selrira.chief.places.world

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
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.Tokens
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.Duration
import java.time.Instant
import kotlin.ranges.coerceIn

@Composable
fun WorldPlace(
    model: WorldModel,
    api: ChiefApi,
    open: (WorldOpen) -> Unit,
    details: @Composable (WorldItem) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val life = LocalLifecycleOwner.current
    val scroll = rememberScrollState()
    LaunchedEffect(scroll) { keepGoing { worldPlaceScroll(scroll, model) } }
    // A pending restore loads the scene if needed, waits one frame for layout,
    // then scrolls back, unless the tick or the Space changed meanwhile.
    val retry = model.restoreTick
    LaunchedEffect(retry) {
        if (!model.restoring) return@LaunchedEffect
        val tick = model.restoreTick
        val space = model.spaceId
        val loaded = if (model.scene == null) model.load() else true
        withFrameNanos { }
        if (loaded && model.restoreTick == tick && model.spaceId == space && model.restoring) {
            scroll.scrollTo(model.restoreOffset)
            model.restored(tick)
        }
    }
    // Saving keeps the page bytes until the picker answers; a cancelled
    // picker writes nothing.
    val context = LocalContext.current
    val download = remember { mutableStateOf<ByteArray?>(null) }
    val saving = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { target: Uri? ->
        // Cleared before writing, so a later picker result never reuses these bytes.
        writeWorldExport(context, model, download, target)
    }
    var showSheet by remember { mutableStateOf(true) }
    var overload by remember { mutableStateOf(0) }
    val mapWanted = model.spaceId == null && model.editionServed
    val origin = api.server.origin
    // Bumping `overload` forces a fresh host even when the other keys look unchanged, e.g. when a
    // stop and a start both land before the next recomposition.
    val mapHost = remember(origin, mapWanted && showSheet, overload) {
        if (mapWanted && showSheet) {
            WorldMapHost(context, api.server.origin)
        } else {
            null
        }
    }
    // Releases the previous host whenever the key changes, and the last one when this leaves
    // composition.
    DisposableEffect(mapHost) {
        onDispose {
            mapHost?.release()
        }
    }
    LaunchedEffect(mapHost) {
        if (mapHost == null) return@LaunchedEffect
        mapHost.load()
        // After 15 seconds, a host still in LOADING is marked unavailable, which the stage-keyed
        // effect below then releases.
        delay(WorldMapReadinessTimeoutMs)
        if (mapHost.stage == WorldMapHost.Stage.LOADING) mapHost.unavailable("the page did not say it was ready")
    }
    // Null when there is no host, it is unavailable or it has no view; the plain page is shown
    // instead.
    val activeMapHost = mapHost
        ?.takeIf { it.stage != WorldMapHost.Stage.UNAVAILABLE && it.view != null }
    val mapStage = mapHost?.stage
    // Keyed on the stage, so this reruns when the host turns UNAVAILABLE.
    LaunchedEffect(mapHost, mapStage) {
        if (mapHost != null && mapHost.stage == WorldMapHost.Stage.UNAVAILABLE) mapHost.release()
    }
    // Connect and load the scene for this Space, then keep watching for updates.
    LaunchedEffect(api, model.spaceId) {
        model.connect(api)
        model.load()
        keepGoing {
            // Launched in the lifecycle owner's scope, so this job is not cancelled when api or
            // spaceId restart the effect.
            life.lifecycleScope.launch { worldPlaceRefresh(life, model) }
        }
    }
    // The map page is dropped while the screen is stopped and rebuilt when it
    // starts again.
    DisposableEffect(life, api) {
        val watcher = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> showSheet = false
                // The first ON_START finds showSheet already true and does nothing; only a start
                // after a stop rebuilds and reloads.
                Lifecycle.Event.ON_START -> if (!showSheet) {
                    showSheet = true
                    // showSheet alone may not change the remember key if no recomposition saw it
                    // false, so this bump is what guarantees a rebuilt map page.
                    overload += 1
                    scope.launch { model.load() }
                }
                else -> Unit
            }
        }
        life.lifecycle.addObserver(watcher)
        onDispose { life.lifecycle.removeObserver(watcher) }
    }
    // Let the model expire the scene once its `expiresAt` passes; a single
    // wait lasts at most 30 seconds.
    val scene = model.scene
    LaunchedEffect(scene?.expiresAt) {
        scene?.let { current ->
            val end = ChiefTime.date(current.expiresAt)
            val wait = if (end == null) {
                0L
            } else {
                // Example: expiresAt 10 s ahead waits 10_000 ms, 2 min ahead waits 30_000 ms,
                // already past waits 0. An unparsable time also waits 0.
                Duration.between(Instant.now(), end).toMillis().coerceIn(0L, 30_000L)
            }
            delay(wait)
            // Skips expiring if the scene was replaced with a different expiry while waiting.
            if (model.scene?.expiresAt == current.expiresAt) model.expire()
        }
    }
    // The same for the served edition, matched by the revision this timer
    // was launched under.
    val agingEdition = model.edition
    LaunchedEffect(agingEdition?.revision, agingEdition?.expiresAt) {
        agingEdition?.let { agedOut ->
            val end = ChiefTime.date(agedOut.expiresAt)
            val wait = if (end == null) {
                0L
            } else {
                Duration.between(Instant.now(), end).toMillis().coerceIn(0L, 30_000L)
            }
            delay(wait)
            // The revision lets the model ignore this if a newer edition is served by now.
            model.expireEdition(agedOut.revision)
        }
    }
    mapHost?.let { host -> WorldMapBridge(host, model, api, scope, open) }
    val subject = model.mapSubject
    // Resets to 0 for each new subject; the retry action below bumps it to rerun the read.
    var focusReads by remember(subject) { mutableStateOf(0) }
    // Read the focus of the map subject, from the map page when it has it,
    // otherwise from the server. Only the first read reports progress.
    LaunchedEffect(subject, focusReads) {
        if (subject == null) return@LaunchedEffect
        if (focusReads == 0) model.aboutReading(subject)
        try {
            // Retries skip the map page and always go to the server.
            val cached = if (focusReads == 0) mapHost?.about(subject) else null
            val focus = cached ?: run {
                val fetched = try {
                    api.world.focus(subject, null, model.zone)
                } catch (failure: Throwable) {
                    // A failure Boundary.fails accepts is shown as a generic error on the first
                    // read, then rethrown. An error from that report is swallowed only if
                    // Boundary.contains it.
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
                mapHost?.keep(fetched)
                fetched
            }
            model.aboutRead(subject, focus.about, null, FilingFocus.bursts(focus.focus))
        } catch (error: ChiefError) {
            if (focusReads == 0) model.aboutRead(subject, null, error.message)
        }
    }
    // A new map selection raises the sheet from its peek.
    var sheetStop by remember { mutableStateOf(WorldSheetStop.PEEK) }
    val mapSelection = model.mapSelection
    LaunchedEffect(mapSelection) {
        // Only lifts from PEEK; a sheet already at HALF or FULL stays put.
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
        activeMapHost?.pageBackForward?.invoke(-1)
    }
    val source = model.sourceHandle
    val detail = source != null || model.detail != null
    val save: (ByteArray) -> Unit = { page ->
        download.value = page
        saving.launch("${scene?.scopeLabel ?: "World"}.json")
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (activeMapHost != null) {
            WorldAtlas(
                activeMapHost,
                sheetStop,
                { sheetStop = it },
                detail,
                { WorldHeader(model, scene, scope, save) },
            ) {
                val item = scene?.items?.firstOrNull { item -> item.id == model.selected }
                val itemScroll = rememberScrollState()
                if (item != null) {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(itemScroll)
                            .padding(start = Tokens.Space.s4, end = Tokens.Space.s4, bottom = Tokens.Space.s6)
                    ) {
                        WorldItemContent(item, scene, model, scope)
                    }
                } else if (subject != null) {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(itemScroll)
                            .padding(start = Tokens.Space.s4, end = Tokens.Space.s4, bottom = Tokens.Space.s6)
                    ) {
                        // The retry callback bumps focusReads, which reruns the focus read from
                        // the server.
                        WorldSubjectContent(subject, model, open, api, scope, { focusReads = focusReads + 1 })
                    }
                } else {
                    // Only the list uses the shared `scroll`, so the scroll restore applies to it
                    // and not to item or subject pages.
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(scroll)
                            .padding(start = Tokens.Space.s4, end = Tokens.Space.s4, bottom = Tokens.Space.s6)
                    ) {
                        WorldListBody(model, scene, scope, false, { sheetStop = WorldSheetStop.FULL })
                    }
                }
            }
        } else if (!detail) {
            // Without the map page a selected item gets its own page,
            // otherwise the list is shown.
            val fallbackItem = scene?.items?.firstOrNull { item -> item.id == model.selected }
            if (fallbackItem != null) {
                WorldItemPage(fallbackItem, scene, model, scope)
            } else {
                PlacePage(
                    place = Place.WORLD,
                    state = scroll,
                    more = worldMore(model, scene, scope, save),
                    subtitle = scene?.takeIf { scene -> scene.scopeKind == "space" }
                        ?.let { scene ->
                            "${scene.scopeLabel} · ${scene.summary}"
                        },
                ) {
                    WorldListBody(model, scene, scope, model.spaceId == null, {})
                }
            }
        }
        // An open source takes precedence over an open detail.
        if (source != null) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Chief.colors.bg),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) { // Back here closes the source.
                WorldButton(title = "Back to World", kind = ButtonKind.QUIET) { model.closeChild() }
                MemoryReaderPage(model = model.reader, handle = source, scope = scope)
            }
        } else {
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
