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
    // Unbounded constraints report infinity. They and negative heights collapse to zero, so every
    // stop is zero.
    val bound = if (maxHeight.value.isFinite()) maxHeight.coerceAtLeast(0.dp) else 0.dp
    return Drawing.ensures(
        when (stop) {
            WorldSheetStop.PEEK -> minOf(SHEET_PEEK, bound)
            // Half of the bound rounded to whole dp, never below the peek height or above the
            // bound: 800dp gives 400dp, 200dp gives 116dp, 100dp gives 100dp.
            WorldSheetStop.HALF -> minOf(bound, maxOf(SHEET_PEEK, (bound.value * 0.5f).roundToInt().dp))
            // Leaves the top strip uncovered, never shrinking below the peek height or exceeding
            // the bound: 800dp gives 744dp, 150dp gives 116dp, 100dp gives 100dp.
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
    // Both label lookups below rely on the mode being a key of the map.
    pre(mode in VIEW_WORDS) { "unknown view mode" }
    val colors = Chief.colors
    var open by remember { mutableStateOf(false) }

    Box(contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier
                .heightIn(min = Tokens.Size.target)
                .clickable(role = Role.DropdownList) { open = !open }
                .semantics { stateDescription = VIEW_WORDS[mode].orEmpty() },
            contentAlignment = Alignment.Center
        ) {
            ChiefText("${VIEW_WORDS[mode]} ▾", ChiefType.small, color = colors.textSecondary, maxLines = 1)
        }
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier.background(colors.surface)
        ) {
            // Insertion order of the linked map fixes the menu order.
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
