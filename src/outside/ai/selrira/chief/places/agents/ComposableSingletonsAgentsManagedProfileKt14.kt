/*
 * Forwards a content lambda. It compares that instance with the previous one, so unchanged content
 * lets the wrapper skip.
 */
package ai.selrira.chief.places.agents

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object `ComposableSingletons$AgentsManagedProfileKt$14` : Function3<(Composer, Int) -> Unit,
    Composer, Int, Unit> {
  override fun invoke(
    content: (Composer, Int) -> Unit,
    composer: Composer,
    changed: Int,
  ) {
    var dirty = changed
    if ((dirty and 6) == 0) {
      dirty = dirty or (if (composer.changedInstance(content)) 4 else 2)
    }
    if ((dirty and 0x13) == 18 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-894216067, dirty, -1,
            "ai.selrira.chief.places.agents.ComposableSingletons\$AgentsManagedProfileKt.lambda-5.<anonymous> (AgentsManagedProfile.kt:311)")
      }
      // Only bits 1 to 3 are passed on: from dirty 20, 20 and 0xe gives 4. This way content
      // receives only the bits recorded for this parameter, not the low bit or bit 0x10.
      content(composer, dirty and 0xe)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
