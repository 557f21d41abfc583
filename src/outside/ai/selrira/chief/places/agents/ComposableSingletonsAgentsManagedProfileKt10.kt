/*
 * Row body that draws one fixed button label. It ignores its RowScope and skips redraws when the
 * change bits permit.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object `ComposableSingletons$AgentsManagedProfileKt$10` : Function3<RowScope, Composer,
    Int, Unit> {
  override fun invoke(
    rowScope: RowScope,
    composer: Composer,
    changed: Int,
  ) {
    if ((changed and 0x11) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        // The trace event is started only while tracing is active. The matching traceEventEnd
        // below is guarded by the same check, so start and end stay paired.
        traceEventStart(-62605930, changed, -1,
            "ai.selrira.chief.places.agents.ComposableSingletons\$AgentsManagedProfileKt.lambda-18.<anonymous> (AgentsManagedProfile.kt:965)")
      }
      ButtonText("Review the current choices")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
