/*
 * Supplies fixed share-project content as one reusable object, calling Glyph with ChiefIcon.SPACE
 * at a size of 32 dp.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.Glyph
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.dp

object `ComposableSingletons$ShareProjectKt$4` : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) = Glyph(
    icon = ChiefIcon.SPACE,
    sizeDp = 32.dp,
  )
}
