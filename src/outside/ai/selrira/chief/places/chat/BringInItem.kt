package ai.selrira.chief.places.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Body of the list's `item { }` slot that composes the bring-in content.
class BringInItem(private val bringIn: @Composable () -> Unit) {
  /**
   * The bring-in content is composed exactly as given, whatever the item scope.
   */
  @Composable
  operator fun invoke(scope: LazyItemScope) { bringIn() }
}
