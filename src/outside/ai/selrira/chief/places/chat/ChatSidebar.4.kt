package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.pointerInput
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

// Horizontal drag distance before a row swipe takes over the gesture.
internal val SWIPE_LOCK = 18.dp

// Width of one revealed swipe action.
internal val SWIPE_ACTION = 80.dp

/**
 * Wraps a row so it can be swiped to reveal quick actions.
 *
 * Swipe LEFT exposes [trailing] actions; swipe RIGHT exposes the single [leading] action. One row swipes open
 * at a time: the identity is written to `chat.swipeOpen`, so opening another row snaps this one shut. Tap an
 * action to commit it, or tap the row while open to close it.
 */
@Composable
internal fun SwipeRow(
     chat: ChatModel,
     identity: String,
     leading: SwipeAction?,
     trailing: List<SwipeAction>,
     content: @Composable () -> Unit,
) {
     // An empty identity would be indistinguishable from "", which this row writes to
     // `chat.swipeOpen` to mean no row is open.
     pre(identity.isNotEmpty()) { "SwipeRow needs a non-empty identity" }
     val colors = Chief.colors
     val scope = rememberCoroutineScope()
     // Nothing to reveal: render the row bare, with no pointerInput on this subtree.
     if (leading == null && trailing.isEmpty()) {
          content()
          return
     }
     // Latest leading action, read by the long-lived gesture.
     val newestLeading by rememberUpdatedState(leading)
     val density = LocalDensity.current
     val actionWidthPx = with(density) { SWIPE_ACTION.toPx() }
     val trailingWidthPx = actionWidthPx * trailing.size
     // Keyed on identity so a slot reused for a different row starts closed.
     val offsetX = remember(identity) { Animatable(0f) }
     // Snap shut as soon as another row takes the slot (the hoisted swipeOpen is the identity of the open row).
     LaunchedEffect(chat.swipeOpen) {
          if (chat.swipeOpen != identity && offsetX.value != 0f) offsetX.animateTo(0f)
     }
     Box(Modifier.fillMaxWidth(), Alignment.TopStart) {
          // The revealed-action bed: left part is the leading action (only while swiping right), right part is
          // the trailing actions pinned to the end (only while swiping left).
          Row(Modifier.matchParentSize(), Arrangement.Start, Alignment.CenterVertically) {
               if (offsetX.value > 0f && leading != null) {
                    Box(Modifier.fillMaxHeight().weight(1f).background(color(leading.tone)), Alignment.CenterStart) {
                         ChiefText(
                              leading.words,
                              ChiefType.uiStrong.at(14f),
                              color = Color.White,
                              modifier = Modifier.padding(start = Tokens.Space.s5),
                         )
                    }
               } else {
                    // Spacer pushes the trailing actions against the end edge.
                    Box(Modifier.weight(1f))
                    if (offsetX.value < 0f) {
                         trailing.forEach { action ->
                              Box(
                                   Modifier.fillMaxHeight().width(SWIPE_ACTION).background(color(action.tone)).clickable(
                                        role = Role.Button,
                                   ) {
                                        scope.launch { offsetX.animateTo(0f) }
                                        // Clears the slot only while this row owns it, so another
                                        // row's open state is kept.
                                        if (chat.swipeOpen == identity) chat.swipeOpen = ""
                                        action.run()
                                   },
                                   Alignment.Center,
                              ) { ChiefText(action.words, ChiefType.uiStrong.at(13.5f), color = Color.White, maxLines = 1) }
                         }
                    }
               }
          }
          // The row face, dragged horizontally by a raw pointerInput gesture.
          Box(
               Modifier.fillMaxWidth()
                    .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                    .background(colors.bg)
                    .pointerInput(identity, leading != null, trailing.size) {
                         val touchSlop = SWIPE_LOCK.toPx()
                         awaitEachGesture {
                              // Starts even when content already consumed the down, so swipes work
                              // over clickable children.
                              val down = awaitFirstDown(requireUnconsumed = false)
                              var drag = 0f
                              var locked = false
                              var position = offsetX.value
                              while (true) {
                                   // Only the first finger is tracked; the gesture ends once its
                                   // change stops arriving.
                                   val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                                   if (!change.pressed) break
                                   val dx = change.positionChange().x
                                   if (!locked) {
                                        drag += dx
                                        // Below the slop nothing is consumed, so the enclosing
                                        // list still gets vertical scrolls and taps.
                                        if (abs(drag) < touchSlop) continue
                                        // Without a leading action a right-swipe on a closed row is left to the list.
                                        if (drag > 0f && position >= 0f && leading == null) break
                                        locked = true
                                        // Claiming the slot makes any other open row close through
                                        // its own LaunchedEffect.
                                        chat.swipeOpen = identity
                                   }
                                   change.consume()
                                   val max = if (leading != null) actionWidthPx else 0f
                                   // With two trailing actions at 80.dp and density 2, the range
                                   // is -320..160 px with a leading action, or -320..0 without
                                   // one.
                                   position = (position + dx).coerceIn(-trailingWidthPx, max)
                                   // Copied to a val so the launched snap uses this moment's
                                   // position; the lambda would otherwise read the var after later
                                   // events change it.
                                   val target = position
                                   scope.launch { offsetX.snapTo(target) }
                              }
                              // An unlocked gesture never moved the row, so there is nothing to
                              // settle.
                              if (!locked) return@awaitEachGesture
                              // Snapshot for the same reason: the settle coroutine runs after the
                              // gesture loop has ended.
                              val settled = position
                              scope.launch {
                                   when {
                                        // The leading action commits on release and springs back;
                                        // unlike trailing, the row never rests open to the right.
                                        settled >= touchSlop && newestLeading != null -> {
                                             offsetX.animateTo(0f)
                                             newestLeading?.run()
                                        }
                                        // Rests fully open, exposing every trailing action.
                                        settled <= -touchSlop && trailing.isNotEmpty() -> offsetX.animateTo(-trailingWidthPx)
                                        else -> offsetX.animateTo(0f)
                                   }
                              }
                         }
                    },
               contentAlignment = Alignment.TopStart,
          ) {
               content()
               // While open, a tap on the row closes it.
               if (offsetX.value < 0f) {
                    Box(Modifier.matchParentSize().clickable(role = Role.Button) {
                         scope.launch { offsetX.animateTo(0f) }
                         if (chat.swipeOpen == identity) chat.swipeOpen = ""
                    }.semantics { contentDescription = "Close" })
               }
          }
     }
}
