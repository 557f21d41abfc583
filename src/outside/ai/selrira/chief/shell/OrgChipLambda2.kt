/*
 * Renders an empty Box sized to MARK, shared through ComposableSingletons$OrgChipKt as its
 * lambda-2, so that slot keeps its size without drawing anything.
 */
package ai.selrira.chief.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

public object OrgChipLambda2 : Function2<Composer, Int, Unit> {
  override fun invoke(
    composer: Composer,
    changed: Int,
  ) {
    if ((changed and 3) == 2 && composer.skipping) composer.skipToGroupEnd() else {
      // Start and end each check isTraceInProgress, so no trace section is written while tracing
      // is off.
      if (isTraceInProgress())
          traceEventStart(-1433592413, changed, -1,
              "ai.selrira.chief.shell.ComposableSingletons${'$'}OrgChipKt.lambda-2.<anonymous> (OrgChip.kt:305)")
      Box(Modifier.size(MARK), composer, 6)
      if (isTraceInProgress()) traceEventEnd()
    }
  }
}
