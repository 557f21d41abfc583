/*
 * Row body that draws the remove button label. It does not use the RowScope it receives.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object `ComposableSingletons$AgentsManagedProfileKt$12` : Function3<RowScope, Composer,
    Int, Unit> {
  override fun invoke(
    rowScope: RowScope,
    composer: Composer,
    changed: Int,
  ) {
    // A body with no inputs of its own can skip only on its change bits. changed = 16 may skip,
    // while any value with bit 0x1 set, such as 17, forces the label to be drawn.
    if ((changed and 0x11) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(584348948, changed, -1,
            "ai.selrira.chief.places.agents.ComposableSingletons\$AgentsManagedProfileKt.lambda-3.<anonymous> (AgentsManagedProfile.kt:303)")
      }
      ButtonText("Remove")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
