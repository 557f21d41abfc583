/*
 * Wraps OrgChipLambda1 and OrgChipLambda2 in composable lambda instances, each keyed by the same
 * integer that its lambda passes to traceEventStart.
 */
package ai.selrira.chief.shell

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by OrgChip.
internal object `ComposableSingletons$OrgChipKt` {
  internal var `lambda-1`: Function2<Composer, Int, Any?> =
    composableLambdaInstance(1311774929, false, OrgChipLambda1)

  internal var `lambda-2`: Function2<Composer, Int, Any?> =
    composableLambdaInstance(-1433592413, false, OrgChipLambda2)
}
