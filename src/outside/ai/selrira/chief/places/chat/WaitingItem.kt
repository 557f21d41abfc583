/*
 * Renders the waiting row from a ChatWaitingShown, passing its count as firing and its truncated
 * flag through unchanged.
 */
package ai.selrira.chief.places.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class WaitingItem(private val waiting: ChatWaitingShown) {

    @Composable
    operator fun invoke(item: LazyItemScope) = with(item) {
        WaitingAllRow(firing = waiting.count, truncated = waiting.truncated)
    }
}
