/*
 * Draws the space glyph at 32 dp as a parameterless composable body, and skips that work when its
 * change bits allow.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.Glyph
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$AgentsManagedProfileKt$1` : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // Skip when nothing changed and the composer allows skipping.
    if ((changed and 3) == 2 && composer.skipping) {
      // Here the mask is 3. With changed = 2 the result is 2, so the body may skip when the
      // composer is skipping. With changed = 3 the result is 3, and the glyph is drawn.
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(596993755, changed, -1,
            "ai.selrira.chief.places.agents.ComposableSingletons\$AgentsManagedProfileKt.lambda-1.<anonymous> (AgentsManagedProfile.kt:265)")
      }
      Glyph(ChiefIcon.SPACE,
          size = ((32).dp))
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
