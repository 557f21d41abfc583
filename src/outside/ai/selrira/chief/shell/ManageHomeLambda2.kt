/*
 * Renders the ManageChevron glyph as a parameterless composable, skipping when unchanged and
 * tracing only while tracing is active.
 */
package ai.selrira.chief.shell

import ai.selrira.chief.theme.ManageChevron
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

public object ManageHomeLambda2 : Function2<Composer, Int, Unit> {
  override fun invoke(
    composer: Composer,
    changed: Int,
  ) {
    // Skips only when changed masked by 3 equals 2 and the composer is skipping; 2 can skip, but 3
    // or 0 always runs the body.
    if ((changed and 3) == 2 && composer.skipping) composer.skipToGroupEnd() else {
      if (isTraceInProgress())
          traceEventStart(2055473760, changed, -1,
              "ai.selrira.chief.shell.ComposableSingletons${'$'}ManageHomeKt.lambda-2.<anonymous> (ManageHome.kt:265)")
      ManageChevron(composer, 0)
      if (isTraceInProgress()) traceEventEnd()
    }
  }
}
