/*
 * Renders ButtonText for a button label inside a RowScope, skipping when unchanged and recording
 * trace events only while tracing runs.
 */
package ai.selrira.chief.shell

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Content of the "Send" button.
public object ManageHomeLambda1 : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    rowScope: RowScope,
    composer: Composer,
    changed: Int,
  ) {
    // Skips only when changed masked by 17 equals 16 and the composer is skipping; for example, 16
    // can skip, while 17 or 0 always runs the body.
    if ((changed and 17) == 16 && composer.skipping) composer.skipToGroupEnd() else {
      if (isTraceInProgress())
          traceEventStart(-302998834, changed, -1,
              "ai.selrira.chief.shell.ComposableSingletons${'$'}ManageHomeKt.lambda-1.<anonymous> (ManageHome.kt:222)")
      ButtonText("Send", composer, 6)
      if (isTraceInProgress()) traceEventEnd()
    }
  }
}
