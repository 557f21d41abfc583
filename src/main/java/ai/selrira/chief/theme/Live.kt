/*
 * Wraps content in Compose motion for live screens: a keyed vertical flip between values, a
 * pulsing ring behind a LIVE dot, a once-ready latch and list-item placement animation. Each
 * motion first asks rememberAnimationsOn and, when the system animator scale is zero, falls back
 * to static output. Flip keeps a small history of values by key so both sides of a swap can render
 * with their own value. The pulse is produced by rememberPulse and then passed into livePulse, so
 * the two are used as a pair.
 */
package ai.selrira.chief.theme

import ai.selrira.chief.contract.post
import ai.selrira.chief.guard.drawBehind

import android.provider.Settings

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset

// Duration of the flip, in milliseconds.
private const val FLIP_MS = 320

// === Motion primitives ====================================================

/**
 * Re-keys its content **in place** when the key of [value] changes.
 *
 * With animations off, [content] is shown in a plain `Box`. Otherwise an
 * `AnimatedContent` keyed on [key] of [value] swaps the content: the incoming
 * slides in from below while fading in, the outgoing slides up while fading
 * out. A swap animates only when the values on both sides are known and
 * [same] holds for them; any other swap is instant.
 */
@Composable
fun <T> Flip(
    value: T,
    modifier: Modifier = Modifier,
    key: (T) -> Any? = { it },
    /**
     * Whether the swap from the outgoing value to the incoming one animates;
     * when it returns false the swap is instant.
     */
    same: (T, T) -> Boolean = { _, _ -> true },
    content: @Composable (T) -> Unit,
) {
    // With animations off, no key history or transition is set up and content always receives the
    // current value.
    if (!rememberAnimationsOn()) {
        Box(modifier, contentAlignment = Alignment.TopStart) { content(value) }
        return
    }
    val key = key(value)
    // The values last shown for each key, most recent last, so both sides of a
    // swap can be rendered with their own value.
    //
    // Capped at three: the showing key plus the two a swap rolls.
    val past = remember { LinkedHashMap<Any?, T>() }
    // Removing before putting moves an existing key to the end, so map order follows recency; a
    // plain put would leave the key in its old slot, where the eviction below could drop the
    // showing key.
    past.remove(key)
    past[key] = value
    // Drops the oldest key first: after showing A, B and C and then D, the map holds B, C and D.
    while (past.size > 3) past.remove(past.keys.first())

    AnimatedContent(
        targetState = key,
        modifier = modifier,
        transitionSpec = remember<AnimatedContentTransitionScope<Any?>.() -> ContentTransform>(past, same) {
            {
                val out = past[initialState]
                val showing = past[targetState]
                // Unknown sides, or a pair [same] rejects, swap without motion.
                if (out == null || showing == null || !same(out, showing)) {
                    EnterTransition.None togetherWith ExitTransition.None using null
                } else {
                    // The incoming content starts half its height below and the outgoing content
                    // ends half its height above: a 40 px row enters from +20 and leaves to -20,
                    // both over 320 ms.
                    val spec = tween<IntOffset>(FLIP_MS, easing = LiveMotion.flip)
                    val phase = tween<Float>(FLIP_MS, easing = LiveMotion.flip)
                    (slideInVertically(spec) { it / 2 } + fadeIn(phase)) togetherWith
                        (slideOutVertically(spec) { -it / 2 } + fadeOut(phase)) using null
                }
            }
        },
        label = "flip",
    ) { k ->
        // `past[k]` is the value recorded for this key; the current value is
        // shown for the current key or when none was recorded.
        content(if (k == key) value else past[k] ?: value)
    }
    // This holds after the eviction loop because the current key was just put.
    post(past.size in 1..3) { "the current key and at most two rolling out" }
}

/** Live motion is on; `animator_duration_scale = 0` reads false. */
@Composable
fun rememberAnimationsOn(): Boolean {
    val context = LocalContext.current
    // Keyed on context, so the setting is read once per context and a change made while composed
    // is not seen. A missing setting counts as 1, so motion is on.
    return remember(context) {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) > 0f
    }
}

/**
 * The LIVE chip's beacon, drawn by the dot.
 *
 * Null when not [live] or when animations are off: no beacon and no running
 * transition.
 */
@Composable
fun rememberPulse(live: Boolean): State<Float>? {
    // This path creates no infinite transition, so a chip that is not live starts no running
    // animation.
    if (!live || !rememberAnimationsOn()) return null
    // t runs from 0 to 1 over 2000 ms, then restarts at 0, so each ring begins again at the dot.
    return rememberInfiniteTransition(label = "live pulse").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2_000, easing = LiveMotion.easeOut)),
        label = "live pulse",
    )
}

/**
 * The LIVE chip's beacon — a ring out of the dot that fades as it grows.
 * Draws nothing when [pulse] is null.
 */
fun Modifier.livePulse(color: Color, pulse: State<Float>?): Modifier {
    if (pulse == null) return this
    return drawBehind {
        val t = pulse.value
        // At t=0 the ring has the dot's own radius at alpha 0.55; at t=1 it is 2.8 times that
        // radius at alpha 0, so a dot 8 dp across grows a ring from 4 dp to 11.2 dp.
        drawCircle(
            color = color,
            radius = (size.minDimension / 2f) * (1f + 1.8f * t),
            alpha = (1f - t) * 0.55f,
        )
    }
}

/**
 * Becomes true once [ready] has been true in an applied composition, and stays
 * true from then on.
 */
@Composable
fun rememberPrimed(ready: Boolean): Boolean {
    var primed by remember { mutableStateOf(false) }
    // The first composition that sees ready still returns false; the write in SideEffect then
    // recomposes and returns true. Nothing sets primed back, so a later false ready leaves it
    // true.
    if (ready && !primed) {
        // Set once the composition that saw [ready] is applied.
        SideEffect { primed = true }
    }
    return primed
}

/**
 * List insert/move: a row fades in, others slide to its place along the flip
 * curve. The matching drop is a beat faster: away is not arriving.
 */
fun LazyItemScope.liveItem(animate: Boolean) =
    if (!animate) Modifier else Modifier.animateItem(
        fadeInSpec = tween(250, easing = LiveMotion.easeOut),
        placementSpec = tween(350, easing = LiveMotion.flip),
        fadeOutSpec = tween(200, easing = LiveMotion.easeOut),
    )
