/*
 * Supplies fixed share-project content as one reusable object, calling Glyph with ChiefIcon.PLUS
 * at a size of 32 dp.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.Glyph
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.dp

object `ComposableSingletons$ShareProjectKt$1` : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) = Glyph(
    icon = ChiefIcon.PLUS,
    sizeDp = 32.dp,
  )
}
