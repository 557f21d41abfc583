@file:JvmName("WorldPlaceKt")
@file:JvmMultifileClass

package ai.selrira.chief.places.world

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.places.WorldScene
import ai.selrira.chief.guard.CustomAccessibilityAction
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlaceHeader
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageColumn
import ai.selrira.chief.shell.PlaceAction
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.stateDescription
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
