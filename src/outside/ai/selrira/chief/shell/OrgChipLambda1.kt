/*
 * Renders AllOrgsGlyph as a parameterless composable, shared through
 * ComposableSingletons$OrgChipKt as its lambda-1.
 */
package ai.selrira.chief.shell

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

public object OrgChipLambda1 : Function2<Composer, Int, Unit> {
  override fun invoke(
    composer: Composer,
    changed: Int,
  ) {
    // With mask 3, only a masked value of 2 and a skipping composer jump to the group end; any
    // other value recomposes the glyph.
    if ((changed and 3) == 2 && composer.skipping) composer.skipToGroupEnd() else {
      if (isTraceInProgress())
          traceEventStart(1311774929, changed, -1,
              "ai.selrira.chief.shell.ComposableSingletons${'$'}OrgChipKt.lambda-1.<anonymous> (OrgChip.kt:293)")
      AllOrgsGlyph(composer, 0)
      if (isTraceInProgress()) traceEventEnd()
    }
  }
}
