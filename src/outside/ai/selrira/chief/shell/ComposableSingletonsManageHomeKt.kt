/*
 * Wraps ManageHomeLambda1 and ManageHomeLambda2 in composable lambda instances, each keyed by the
 * same integer that its lambda passes to traceEventStart.
 */
package ai.selrira.chief.shell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by ManageHome.
internal object `ComposableSingletons$ManageHomeKt` {
  /**
   * This is the three-argument form, with the RowScope first, matching ManageHomeLambda1.
   */
  internal var `lambda-1`: Function3<RowScope, Composer, Int, Any?> =
    composableLambdaInstance(-302998834, false, ManageHomeLambda1)

  internal var `lambda-2`: Function2<Composer, Int, Any?> =
    composableLambdaInstance(2055473760, false, ManageHomeLambda2)
}
