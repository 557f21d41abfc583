@file:JvmMultifileClass
@file:JvmName("WorldPlaceKt")

package ai.selrira.chief.places.world

import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clearAndSetSemantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.viewinterop.AndroidView
import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.places.WorldScene
import ai.selrira.chief.guard.CustomAccessibilityAction
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlaceHeader
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ManageColumn
import ai.selrira.chief.shell.PlaceAction
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.stateDescription
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ai.selrira.chief.client.places.WorldItem
import ai.selrira.chief.shell.PlacePage
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

// Lays out the map web view, its loading hint and the bottom sheet, and keeps the
// view's accessibility in step with whether the atlas is held.
@Composable
internal fun WorldAtlas(
    host: WorldMapHost,
    stop: WorldSheetStop,
    moveStop: (WorldSheetStop) -> Unit,
    atlasHeld: Boolean,
    heldAtlas: @Composable () -> Unit,
    sheet: @Composable () -> Unit,
) {
    // With no view from the host, nothing is drawn at all, not even the background or the sheet.
    val view = host.view ?: return
    val colors = Chief.colors
    val density = LocalDensity.current

    // Horizontal safe-drawing insets, in dp, used when fitting the map.
    val layoutDirection = LocalLayoutDirection.current
    val safeDrawing = WindowInsets.safeDrawing
    // Insets come back in pixels; the layout direction turns start and end into absolute left and
    // right, so these stay physical sides in RTL too.
    val insetLeft = with(density) { safeDrawing.getLeft(density, layoutDirection).toDp() }
    val insetRight = with(density) { safeDrawing.getRight(density, layoutDirection).toDp() }

    // While the atlas is held, hide the web view and everything in it from accessibility.
    LaunchedEffect(view, atlasHeld) {
        // Compose semantics clearing on the column does not reach the web view's own accessibility
        // tree, so the view itself must hide its descendants or screen readers still find the map
        // content.
        view.importantForAccessibility =
            if (atlasHeld) View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS else View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
    }

    // Full-size column on the background colour, below the status bar; its semantics
    // are cleared while the atlas is held.
    Column(
        Modifier
            .fillMaxSize()
            .background(colors.bg)
            .statusBarsPadding()
            .then(if (atlasHeld) Modifier.clearAndSetSemantics { } else Modifier),
    ) {
        // Placed before the weighted stage, so the stage only gets the height that heldAtlas
        // leaves.
        heldAtlas()

        // The map stage takes the remaining height.
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
            // Refit the map whenever the sheet stop, the stage height or the side insets change.
            LaunchedEffect(host, stop, maxHeight, insetLeft, insetRight) {
                // Runs again on every change to any key, and a running fit is cancelled when a key
                // changes.
                worldAtlasInsets(host, insetRight.value.toDouble(), insetLeft.value.toDouble(), stop, maxHeight)
            }

            // The host owns the web view: detach it from any old parent before handing it
            // over, and keep it invisible until the map is drawn.
            AndroidView(
                factory = { _ ->
                    (view.parent as? ViewGroup)?.removeView(view)
                    view.setBackgroundColor(colors.bg.toArgb())
                    view
                },
                modifier = Modifier.fillMaxSize().alpha(if (host.stage == WorldMapHost.Stage.DRAWN) 1f else 0f),
            )

            // Loading hint while the map is not yet drawn.
            if (host.stage != WorldMapHost.Stage.DRAWN) {
                // Stacked over the web view, which stays in layout at zero alpha so it can keep
                // loading underneath.
                Box(
                    Modifier.fillMaxWidth().padding(top = Tokens.Space.s7),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    ChiefText(
                        text = "Drawing your map\u2026",
                        style = ChiefType.small,
                        color = colors.textSecondary,
                    )
                }
            }

            // The bottom sheet over the map's lower edge.
            WorldSheet(
                stop = stop,
                onStop = moveStop,
                room = maxHeight,
                modifier = Modifier.align(Alignment.BottomCenter),
                content = sheet,
            )
        }
    }
}

// ── the sheet's stops ──────────────────────────────────────────────────

private fun WorldSheetStop.raise(): WorldSheetStop =
    WorldSheetStop.entries.getOrElse(ordinal + 1) { WorldSheetStop.FULL }

/**
 * Past either end the stop stays put: the first entry has no lower neighbour, so getOrElse falls
 * back to PEEK, just as raise falls back to FULL past the last entry.
 */
private fun WorldSheetStop.lower(): WorldSheetStop =
    WorldSheetStop.entries.getOrElse(ordinal - 1) { WorldSheetStop.PEEK }

/**
 * Grab-line tap · from full, a tap drops to peek; from any other stop it
 * re-reads instead of closing the sheet.
 */
private fun worldSheetTap(
    stop: WorldSheetStop,
    onStop: (WorldSheetStop) -> Unit,
    onReread: () -> Unit,
) {
    // Only FULL collapses on tap; every other stop re-reads, so a tap never closes the sheet.
    if (stop == WorldSheetStop.FULL) onStop(WorldSheetStop.PEEK) else onReread()
}

/**
 * The sheet's accessibility face · a named drag handle with both moves,
 * so the stops are reachable without the drag gesture.
 */
private fun Modifier.worldSheetSemantics(
    stop: WorldSheetStop,
    onRaise: () -> Unit,
    onLower: () -> Unit,
): Modifier =
    semantics {
        contentDescription = "World's list"
        stateDescription = stop.words
        // Each action returns true to report the move as handled.
        customActions =
            listOf(
                CustomAccessibilityAction("Raise") { onRaise(); true },
                CustomAccessibilityAction("Lower") { onLower(); true },
            )
    }

// ── the sheet's subject half ───────────────────────────────────────────

/**
 * A tapped subject's page · its name and kind, the typed jump when the
 * subject has one, then its brief, its problem, or a reading note while
 * the brief is on its way. A space also shows its filings.
 */
@Composable
fun WorldSubjectContent(
    subject: String,
    model: WorldModel,
    onOpen: (WorldOpen) -> Unit,
    api: ChiefApi,
    scope: CoroutineScope,
    onReread: () -> Unit,
) {
    val palette = Chief.colors
    val name = WorldBridge.label(model.edition?.wire, subject)
        ?: WorldWords.kind(subject)
    val target = worldTarget(subject)
    // A brief left over from another subject is ignored, so a stale brief never shows under this
    // name.
    val brief = model.about?.takeIf { it.subject == subject }
    ManageColumn {
        WorldButton("Back to World", onClick = model::back)
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            ChiefText(
                text = name,
                style = ChiefType.heading,
                color = palette.text,
                modifier = Modifier.semantics { heading() },
            )
            ChiefText(
                text = WorldWords.kind(subject),
                style = ChiefType.small,
                color = palette.textSecondary,
            )
            if (target != null) {
                WorldButton("Open in Chief", ButtonKind.SECONDARY) { onOpen(target) }
            }
            // An empty words string still ends this elvis chain, because the lambda yields Unit
            // rather than null. It shows nothing instead of falling through to the problem or the
            // reading note.
            brief?.words?.let {
                if (it.isNotEmpty()) {
                    ChiefText(
                        it,
                        style = ChiefType.body,
                        color = palette.text,
                        modifier = Modifier.padding(top = Space.s3),
                    )
                }
            } ?: brief?.problem?.let {
                ChiefText(
                    it,
                    style = ChiefType.small,
                    color = palette.textSecondary,
                    modifier = Modifier.padding(top = Space.s3),
                )
            } ?: brief?.let {
                ChiefText(
                    "Reading…",
                    style = ChiefType.small,
                    color = palette.textSecondary,
                    modifier = Modifier.padding(top = Space.s3),
                )
            }
        }
        if (WorldIds.space.matches(subject)) {
            WorldSpaceFiling(subject, model, api, scope, onReread)
        }
    }
}

/**
 * The typed jump for a subject, or null when none of the id patterns
 * match it.
 */
fun worldTarget(subject: String): WorldOpen? =
    when {
        // The first matching pattern wins, so an id matching several patterns opens as the
        // earliest kind listed.
        WorldIds.project.matches(subject) -> WorldOpen.Project(subject)
        WorldIds.space.matches(subject) -> WorldOpen.Space(subject)
        WorldIds.agent.matches(subject) -> WorldOpen.Agent(subject)
        WorldIds.machine.matches(subject) -> WorldOpen.Machine(subject)
        WorldIds.person.matches(subject) || WorldIds.user.matches(subject) ->
            WorldOpen.Person(subject)
        else -> null
    }

// ── the place's header ─────────────────────────────────────────────────

/**
 * The world place's header · its more menu and, when the scene is scoped
 * to a space, that space's label and summary.
 */
@Composable
fun WorldHeader(
    model: WorldModel,
    scene: WorldScene?,
    scope: CoroutineScope,
    onExport: (ByteArray) -> Unit,
) {
    PlaceHeader(
        place = Place.WORLD,
        more = worldMore(model, scene, scope, onExport),
        subtitle = scene?.takeIf { it.scopeKind == "space" }?.let {
            "${it.scopeLabel} · ${it.summary}"
        },
    )
}

/**
 * Read again · back · my world · export this view.
 *
 * Export hands over the scene's wire bytes only while the scene has not
 * yet expired.
 */
fun worldMore(
    model: WorldModel,
    scene: WorldScene?,
    scope: CoroutineScope,
    onExport: (ByteArray) -> Unit,
): List<PlaceAction> =
    buildList {
        // Each tap launches its own load in the given scope.
        add(PlaceAction("Read again") { scope.launch { model.load() } })
        if (model.canBack) add(PlaceAction("Back") { model.back() })
        if (model.spaceId != null) add(PlaceAction("My world") { model.scope(null) })
        if (scene != null) {
            add(
                PlaceAction("Export this view") {
                    // The export check parses expiresAt. When it can't be parsed, the date is
                    // null, the check fails, and the tap does nothing.
                    val generatedAt = ChiefTime.date(scene.expiresAt)
                    // The expiry must be strictly after now, so a scene expiring this instant is
                    // not exported.
                    val current = generatedAt?.isAfter(Instant.now()) == true
                    if (current) onExport(scene.wire.toString().encodeToByteArray())
                },
            )
        }
    }

@Composable
fun WorldItemPage(
    item: WorldItem,
    scene: WorldScene,
    model: WorldModel,
    scope: CoroutineScope,
) {
    PlacePage(
        place = Place.WORLD,
        state = rememberScrollState(),
    ) {
        WorldItemContent(item, scene, model, scope)
    }
}
