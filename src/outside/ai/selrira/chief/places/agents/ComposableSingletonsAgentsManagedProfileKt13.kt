/*
 * Draws one fixed empty-state line through CardEmptyLine as a parameterless composable body.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.CardEmptyLine
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object `ComposableSingletons$AgentsManagedProfileKt$13` : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // Uses the two-bit mask for bodies without parameters. Only when changed and 3 equals 2 and
    // the composer is skipping is the text left as it was.
    if ((changed and 3) == 2 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-352512020, changed, -1,
            "ai.selrira.chief.places.agents.ComposableSingletons\$AgentsManagedProfileKt.lambda-4.<anonymous> (AgentsManagedProfile.kt:309)")
      }
      CardEmptyLine("No caps yet: it works in Chief with its own memory.")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
