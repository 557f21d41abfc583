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
