package ai.selrira.chief.places.world

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.WorldScene
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.guard.LaunchedEffect

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.Density
import androidx.lifecycle.Lifecycle

import java.io.IOException
import java.util.Locale

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Hides the world on stop and reloads it when the app comes back after a stop.
private fun onWorldLifecycleEvent(
    stopped: Ref.BooleanRef,
    model: WorldModel,
    scope: CoroutineScope,
    active: MutableState<Boolean>,
    visits: MutableState<Int>,
    event: Lifecycle.Event
) {
    try {
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                stopped.element = true
                active.value = false
                model.hide()
            }

            // Reloads only after a real stop, so the first ON_START does not trigger a reload.
            Lifecycle.Event.ON_START -> if (stopped.element) {
                stopped.element = false
                active.value = true
                visits.value = visits.value + 1
                scope.launch { model.load() }
            }

            else -> Unit
        }
    } catch (e: Throwable) {
        // Only failures that Boundary recognises are absorbed; all others propagate.
        if (!Boundary.contains(e)) throw e
        Boundary.workEnded()
    }
}

internal fun writeWorldExport(
    context: Context,
    model: WorldModel,
    pendingBytes: MutableState<ByteArray?>,
    document: Uri?
) {
    val bytes = pendingBytes.value
    // The pending bytes are cleared before the null check, so a cancelled picker discards them and
    // a later result cannot write stale data.
    pendingBytes.value = null
    if (document == null || bytes == null) return
    try {
        // A null stream is turned into an IOException so it is reported as a failed export.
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

private fun launchWorldExport(
    document: ManagedActivityResultLauncher<String, Uri?>,
    scene: WorldScene?,
    pendingBytes: MutableState<ByteArray?>,
    bytes: ByteArray
) {
    // Stored first because the picker result arrives later, in writeWorldExport.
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

@Composable
fun WorldMapBridge(
    host: WorldMapHost,
    model: WorldModel,
    api: ChiefApi,
    scope: CoroutineScope,
    onOpen: (WorldOpen) -> Unit
) {
    val active = remember {
        WorldHostInfo(
            appVersion = "0.1.12935".take(40),
            locale = Locale.getDefault().toLanguageTag().take(35)
        )
    }
    val visualTheme = worldTheme()
    // The handler is set once per host, so it reads the latest theme, opener and api through these
    // holders.
    val nativeTheme = rememberUpdatedState(visualTheme)
    val opener = rememberUpdatedState(onOpen)
    val latestApi = rememberUpdatedState(api)
    // Focus requests currently being read for this host.
    val openedItems = remember(host) { LinkedHashSet<String>() }
    DisposableEffect(host) {
        host.onMessage = lambda@{ event: WorldPageMessage ->
            when (event) {
                is WorldPageMessage.Ready -> {
                    host.theme(nativeTheme.value)
                    host.insets(host.lastInsets)
                    host.deliver(model, active)
                }

                is WorldPageMessage.Seen -> {
                    // The sighting is reported only when takeSeen accepts this revision.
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
                        host.focusError(
                            event.requestId,
                            "unavailable",
                            "Too many details are being read at once. Try again.",
                            true
                        )
                        return@lambda
                    }
                    // The id is recorded before the read launches, so a duplicate request arriving
                    // meanwhile is refused.
                    openedItems.add(event.requestId)
                    scope.launch {
                        worldMapBridgeFocus(event, host, openedItems, model, latestApi)
                    }
                }

                is WorldPageMessage.Select -> model.chooseFromMap(event.subject)

                is WorldPageMessage.Open -> {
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
            // Detaches the handler so the old host stops calling into this composition.
            host.onMessage = null
        }
    }
    val revision = model.editionTick
    LaunchedEffect(host, revision) { host.deliver(model, active) }
    LaunchedEffect(host, visualTheme) { host.theme(visualTheme) }
    val nativeId = model.mapSelection
    LaunchedEffect(host, nativeId) {
        // A selection that came from the map is not sent back to it.
        if (!model.selectedByMap) host.select(nativeId)
    }
}

internal fun relatedItemTitle(scene: WorldScene, id: String): String =
    scene.items.firstOrNull { it.id == id }?.title ?: "Related item"

fun focusCode(error: ChiefError): String =
    when {
        // The reason is checked before the code, so memory_unavailable wins whatever the code is.
        error.reason == "memory_unavailable" -> "memory_unavailable"
        error.code == ChiefError.Code.NOT_FOUND -> "not_found"
        error.code == ChiefError.Code.CONFLICT -> "conflict"
        error.code == ChiefError.Code.INVALID_INPUT -> "invalid_input"
        else -> "unavailable"
    }

fun SemanticsPropertyReceiver.clearSemantics() = Unit

fun sheetAccessibilityDescription(): String = "a sheet within the room"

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
            // Keeps the offset between fullOffset and collapsedOffset, so fullOffset must not
            // exceed collapsedOffset. With full 0, collapsed 600, value 550 and a drag of +100,
            // the offset snaps to 600.
            val current = maxOf(fullOffset, minOf(collapsedOffset, offset.value + dragAmount))
            offset.snapTo(current)
        }
    }
}
