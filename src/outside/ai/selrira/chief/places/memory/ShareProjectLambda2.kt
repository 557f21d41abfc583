/*
 * Supplies button-label content for backing out, calling ButtonText with "Cancel" while the
 * RowScope is the receiver.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

object `ComposableSingletons$ShareProjectKt$2` : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    scope: RowScope,
    composer: Composer,
    changed: Int,
  ) = scope.run {
    ButtonText("Cancel")
  }
}
