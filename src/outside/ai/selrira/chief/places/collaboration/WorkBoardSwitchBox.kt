/*
 * Wraps a switch composable as a lazy-list row with a fixed padding modifier, in the same shape as
 * the picker row.
 */
package ai.selrira.chief.places.collaboration

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** The switch row: [switchControl] inside a [Box] carrying the row's padding. */
internal class WorkBoardSwitchBox(
    private val padding: Modifier,
    private val switchControl: @Composable () -> Unit,
) : @Composable LazyItemScope.() -> Unit {

    @Composable
    override fun invoke(
        item: LazyItemScope,
    ) {
        // The item scope goes unused, and the switch sits at the top-start corner of the padded
        // box.
        Box(modifier = padding, contentAlignment = Alignment.TopStart) {
            switchControl()
        }
    }
}
