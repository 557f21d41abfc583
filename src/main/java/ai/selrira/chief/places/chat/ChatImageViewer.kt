/*
 * Shows a chat image full-screen in a dialog with pinch, drag and double-tap zoom. ChatImageViewer
 * opens a Dialog whose content first calls FullScreenDialogWindow to stretch the hosting window.
 * It then stacks the zoomable image or a text placeholder, a top bar and an optional bottom bar
 * over black. Zoom and offset are state keyed to the image, and the viewport size measured by
 * onSizeChanged feeds clamp and both gesture handlers. The offset is a translation from the
 * centred position, limited so the scaled layer never exposes a gap at the viewport's edges.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.Dialog
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.guard.onSizeChanged
import ai.selrira.chief.guard.pointerInput
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens

import android.os.Build
import android.view.WindowManager

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

import kotlin.math.max

// Makes the dialog's window fill the whole screen edge to edge: the window stops fitting
// system windows, lays out in screen, clears its inset fit types on Android R+ and
// extends into the short-edge display cutout on Android P+.
@Composable
internal fun FullScreenDialogWindow() {
    // The view's parent is expected to supply the dialog window; if it does not, the side effect
    // returns without changing anything.
    val view = LocalView.current
    // SideEffect runs after every successful composition, so these window settings are reapplied
    // on each recomposition.
    SideEffect {
        val window = (view.parent as? DialogWindowProvider)?.window
            ?: return@SideEffect
        // MATCH_PARENT in both directions replaces the platform's default dialog size so the
        // window spans the screen.
        window.setLayout(
            android.view.WindowManager.LayoutParams.MATCH_PARENT,
            android.view.WindowManager.LayoutParams.MATCH_PARENT,
        )
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        // The attributes are edited on a local reference and only take effect when assigned back
        // to the window at the end.
        val attrs = window.attributes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            attrs.setFitInsetsTypes(0)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            attrs.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        window.attributes = attrs
    }
}

// A chat image attachment, opened full-screen: pinch/drag to examine, double-tap to
// zoom. The top bar names the image and holds Close; the bottom bar shows the note,
// the message and the optional "Save original" action. The image is drawn as is:
// no tint, no color overrides.
@Composable
fun ChatImageViewer(
    image: ImageBitmap?,
    name: String,
    close: () -> Unit,
    message: String? = null,
    note: String? = null,
    save: (() -> Unit)? = null,
    saving: Boolean = false,
) {
    // The name doubles as the top-bar heading and the image's spoken description, so it must not
    // be blank.
    pre(name.isNotBlank()) { "an opened image says what it is" }
    // Keying on image means a newly supplied bitmap starts unzoomed and centred.
    var zoom by remember(image) { mutableFloatStateOf(1f) }
    var offset by remember(image) { mutableStateOf(Offset.Zero) }
    // The viewport is not keyed on image, so the last measured size carries over when the bitmap
    // changes.
    var viewport by remember { mutableStateOf(IntSize.Zero) }
    // Scaling about the centre by s pushes each edge out by size*(s-1)/2, which is the most the
    // pan may move. For a 1000 px wide viewport at scale 2.5, x is limited to [-750, 750]. At
    // scale 1 the limit is 0, so the offset is forced to zero.
    fun clamp(pan: Offset, scale: Float): Offset {
        val maxX = max(0f, viewport.width * (scale - 1f) / 2f)
        val maxY = max(0f, viewport.height * (scale - 1f) / 2f)
        return Offset(pan.x.coerceIn(-maxX, maxX), pan.y.coerceIn(-maxY, maxY))
    }
    Dialog(
        close,
        DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        FullScreenDialogWindow()
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .onSizeChanged { viewport = it }
                    .pointerInput(image) {
                        // A double tap toggles the view. When zoomed in, it resets to 1x.
                        // Otherwise it zooms to 2.5x toward the tapped point.
                        detectTapGestures(onDoubleTap = { pan ->
                            if (zoom > 1f) {
                                zoom = 1f
                                offset = Offset.Zero
                            } else {
                                val center = Offset(
                                    viewport.width / 2f,
                                    viewport.height / 2f,
                                )
                                zoom = 2.5f
                                // This keeps the tapped point under the finger. In a 1000x2000
                                // viewport, a tap at (200, 500) gives ((500,1000)-(200,500))*1.5 =
                                // (450, 750), which is inside the clamp. The tapped x then lands
                                // at 500+(200-500)*2.5+450 = 200.
                                offset = clamp((center - pan) * (zoom - 1f), zoom)
                            }
                        })
                    }
                    .pointerInput(image) {
                        // The rotation argument is ignored, so only zoom and pan respond.
                        detectTransformGestures { centroid, pan, gestureZoom, _ ->
                            val nextZoom = (zoom * gestureZoom).coerceIn(1f, 6f)
                            val center = Offset(
                                viewport.width / 2f,
                                viewport.height / 2f,
                            )
                            val centered = centroid - center
                            // The content point under the centroid is held fixed while scaling,
                            // and then the finger pan is added. That point sits at (centered -
                            // offset)/zoom in unscaled terms, and it is re-projected at nextZoom.
                            val nextOffset = centered - (centered - offset) * (nextZoom / zoom) + pan
                            // Zoom is stored before the clamp, which limits the offset using the
                            // new scale.
                            zoom = nextZoom
                            offset = clamp(
                                nextOffset,
                                nextZoom,
                            )
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                if (image != null) {
                    Image(
                        bitmap = image,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                // graphicsLayer scales around its default centre origin, matching
                                // the centre-relative offset math in both gesture handlers.
                                scaleX = zoom
                                scaleY = zoom
                                translationX = offset.x
                                translationY = offset.y
                            }
                            .semantics {
                                // The description is attached through semantics rather than the
                                // Image parameter, so it carries the name plus gesture hints.
                                contentDescription =
                                    "$name. Pinch to zoom, double tap to zoom in or out."
                            },
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    // Until a bitmap exists, the centre shows message, or "Loading…" when there is
                    // none.
                    ChiefText(
                        text = message ?: "Loading…",
                        style = ChiefType.small,
                        color = Color.White.copy(alpha = 0.8f),
                        modifier = Modifier.padding(Tokens.Space.s4),
                    )
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.55f))
                    .statusBarsPadding()
                    .padding(horizontal = Tokens.Space.s2),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the title all remaining width, so a long name ellipsizes
                // instead of pushing Close off the row.
                Text(
                    text = name,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = Tokens.Space.s2)
                        .semantics { heading() },
                    color = Color.White,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                TextButton(onClick = close) { Text("Close", color = Color.White) }
            }
            // The bottom bar appears only when it has content. The message counts only once the
            // image is loaded, because before that it is already shown in the centre.
            if (save != null || note != null || (image != null && message != null)) {
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.55f))
                        .navigationBarsPadding()
                        .padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s2),
                    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (note != null) {
                        ChiefText(
                            note,
                            ChiefType.small,
                            Color.White.copy(alpha = 0.8f),
                        )
                    }
                    // The same message string moves from the centre placeholder to this bar once
                    // the image arrives, so it is never shown twice.
                    if (image != null && message != null) {
                        ChiefText(
                            text = message,
                            style = ChiefType.small,
                            color = Color.White.copy(alpha = 0.8f),
                        )
                    }
                    if (save != null) {
                        // While saving is true, the button is disabled and its label switches,
                        // which blocks repeated save requests.
                        TextButton(
                            onClick = save,
                            enabled = !saving,
                        ) {
                            Text(
                                text = if (saving) "Loading original…" else "Save original",
                                color = Color.White,
                            )
                        }
                    }
                }
            }
        }
    }
}
