/*
 * Supplies content that calls ManageChevron alone and takes no scope argument.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ManageChevron
import androidx.compose.runtime.Composer

object `ComposableSingletons$ShareProjectKt$3` : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) = ManageChevron()
}
