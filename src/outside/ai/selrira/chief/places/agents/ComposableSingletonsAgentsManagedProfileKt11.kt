/*
 * Passes a content lambda straight through, after first checking whether that lambda instance
 * differs from the one in the previous call.
 */
package ai.selrira.chief.places.agents

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object `ComposableSingletons$AgentsManagedProfileKt$11` : Function3<(Composer, Int) -> Unit,
    Composer, Int, Unit> {
  override fun invoke(
    content: (Composer, Int) -> Unit,
    composer: Composer,
    changed: Int,
  ) {
    var dirty = changed
    // Record whether the content lambda instance changed.
    if ((dirty and 6) == 0) {
      // With changed = 16 the bits under 6 are empty, so the instance is compared. If it is
      // unchanged, dirty becomes 18, which matches under 0x13 and can skip. If it changed, dirty
      // becomes 20, which masks to 16, and content runs.
      dirty = dirty or (if (composer.changedInstance(content)) 4 else 2)
    }
    if ((dirty and 0x13) == 18 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(774812579, dirty, -1,
            "ai.selrira.chief.places.agents.ComposableSingletons\$AgentsManagedProfileKt.lambda-2.<anonymous> (AgentsManagedProfile.kt:270)")
      }
      content(composer, dirty and 0xe)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
