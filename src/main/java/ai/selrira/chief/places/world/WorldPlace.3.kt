package ai.selrira.chief.places.world

import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.rememberAnimationsOn
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.collapse
import androidx.compose.ui.semantics.expand
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlinx.coroutines.launch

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
    // Seeded once from the first stop. Later stop or room changes reach it only through the effect
    // above.
    val height = remember { Animatable(worldSheetHeight(stop, room), Dp.VectorConverter) }
    var dragging by remember { mutableStateOf(false) }

    // Ease to the committed stop whenever it or the drawn area changes, unless a drag owns the
    // height.
    LaunchedEffect(stop, room) {
      // Mid-drag the finger owns the height, and settle moves it to the stop on release.
      if (!dragging) {
        val target = worldSheetHeight(stop, room)
        // With reduced motion on, the sheet jumps straight to the stop.
        if (motion) height.animateTo(target, tween(250)) else height.snapTo(target)
      }
    }

    // Drag bounds. coerceIn needs peek at or below full, or it throws.
    val peek = worldSheetHeight(WorldSheetStop.PEEK, room)
    val full = worldSheetHeight(WorldSheetStop.FULL, room)
    // Both change only when the committed stop or its callback changes, so the drag handle
    // isn't rebuilt every frame.
    val onToggle = remember(stop, onStop) {
      { onStop(if (stop == WorldSheetStop.PEEK) WorldSheetStop.FULL else WorldSheetStop.PEEK) }
    }
    // Does nothing when already FULL, so expand never re-sends the current stop.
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
    // Positive deltas point down, so the drag lambda subtracts them: dragging down shrinks the
    // sheet.
    val dragState = rememberDraggableState(move)
    // On release, project the fling a little and settle on the nearest stop: eased with no
    // overshoot, or snapped when reduced motion is on.
    val settle: suspend (Float) -> Unit =
      { velocity: Float ->
        val released = height.value - (velocity * 0.2f / density.density).dp
        // Nearest stop to the projected height; on a tie the earlier entry wins. With PEEK and
        // FULL present the list is never empty, so minBy cannot throw.
        val settled = WorldSheetStop.entries.minBy { abs((worldSheetHeight(it, room) - released).value) }
        // Cleared before onStop, so an effect relaunched for the new stop is not skipped. It aims
        // at the same target as the lines below.
        dragging = false
        onStop(settled)
        // Example: at 300dp height, a downward release at 1000px/s on density 2 projects 200px
        // (100dp). That gives 200dp, and the sheet settles on the stop nearest that.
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
            // Only the action that changes the stop is exposed, and returning true reports it
            // handled.
            if (stop == WorldSheetStop.FULL) {
              collapse { onToggle(); true }
            } else {
              expand { onExpand(); true }
            }
          },
      ) {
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
