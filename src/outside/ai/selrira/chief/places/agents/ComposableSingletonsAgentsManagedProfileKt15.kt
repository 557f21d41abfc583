/*
 * Draws the key glyph at 32 dp as a parameterless composable body. When changed and 3 equals 2 and
 * the composer is skipping, nothing is drawn.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.Glyph
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$AgentsManagedProfileKt$15` : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    if ((changed and 3) == 2 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        // The numeric key 741248303 identifies this body in traces. traceEventEnd is called only
        // under the same isTraceInProgress check, so the events stay paired.
        traceEventStart(741248303, changed, -1,
            "ai.selrira.chief.places.agents.ComposableSingletons\$AgentsManagedProfileKt.lambda-6.<anonymous> (AgentsManagedProfile.kt:316)")
      }
      Glyph(ChiefIcon.KEY,
          size = ((32).dp))
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
