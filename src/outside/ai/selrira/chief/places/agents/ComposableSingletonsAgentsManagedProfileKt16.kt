/*
 * Forwards a content lambda unchanged. It records in dirty whether the instance changed, and it
 * skips the call when neither that nor the low bit requires it.
 */
package ai.selrira.chief.places.agents

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object `ComposableSingletons$AgentsManagedProfileKt$16` : Function3<(Composer, Int) -> Unit,
    Composer, Int, Unit> {
  override fun invoke(
    content: (Composer, Int) -> Unit,
    composer: Composer,
    changed: Int,
  ) {
    var dirty = changed
    // The comparison runs only when the caller left the bits for 2 and 4 empty. If changed already
    // holds 2 or 4, the caller's answer is kept as it is.
    if ((dirty and 6) == 0) {
      dirty = dirty or (if (composer.changedInstance(content)) 4 else 2)
    }
    if ((dirty and 0x13) == 18 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(728967842, dirty, -1,
            "ai.selrira.chief.places.agents.ComposableSingletons\$AgentsManagedProfileKt.lambda-7.<anonymous> (AgentsManagedProfile.kt:321)")
      }
      content(composer, dirty and 0xe)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
