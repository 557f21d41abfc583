/*
 * Supplies button-label content for finishing, calling ButtonText with "Done" while the RowScope
 * is the receiver.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

object `ComposableSingletons$ShareProjectKt$6` : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    scope: RowScope,
    composer: Composer,
    changed: Int,
  ) = scope.run {
    ButtonText("Done")
  }
}
