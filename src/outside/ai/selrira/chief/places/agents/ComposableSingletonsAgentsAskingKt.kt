/*
 * Provides the single shared composable lambda for the agents asking screen, whose body draws one
 * button label inside a row. The field wraps the body object under key -940544947, which is the
 * same key its trace call uses.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Shared composable lambda instances used by the agents asking screen.
 */
internal object `ComposableSingletons$AgentsAskingKt` {
  internal val lambda_1: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(-940544947, false, `ComposableSingletons$AgentsAskingKt$1`)
}

internal object `ComposableSingletons$AgentsAskingKt$1` : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    rowScope: RowScope,
    composer: Composer,
    changed: Int,
  ) {
    // Skip when nothing changed and the composer allows skipping.
    if ((changed and 0x11) == 16 && composer.skipping) {
      // The body is skipped only when changed and 0x11 equals 16 and the composer is skipping.
      // Otherwise the trace bracket and the label run.
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-940544947, changed, -1,
            "ai.selrira.chief.places.agents.ComposableSingletons\$AgentsAskingKt.lambda-1.<anonymous> (AgentsAsking.kt:113)")
      }
      ButtonText("Read this setting")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
