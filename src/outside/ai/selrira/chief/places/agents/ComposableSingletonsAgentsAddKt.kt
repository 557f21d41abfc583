/*
 * Holds the shared composable lambda instances for the agents add screen, together with the row
 * bodies behind four of them. Each of those bodies draws one fixed button label. Each field wraps
 * its body object with composableLambdaInstance under a numeric key, and the body's trace call
 * reuses that same key, so the two must be changed together. Each body first checks its change
 * bits and may skip. Otherwise it wraps one ButtonText call in optional trace start and end
 * events, and it never uses its RowScope argument.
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
 * Shared composable lambda instances used by the agents add screen.
 */
internal object `ComposableSingletons$AgentsAddKt` {
  /**
   * Each field is built once, when the object initialises, and every caller gets the same
   * instance. The false argument creates the wrapper untracked.
   */
  internal val lambda_1: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(-251705797, false, `ComposableSingletons$AgentsAddKt$1`)
  internal val lambda_2: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(-2065349120, false, `ComposableSingletons$AgentsAddKt$2`)
  internal val lambda_3: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(-1782777972, false, `ComposableSingletons$AgentsAddKt$3`)
  /**
   * The key -1258089261 here matches the traceEventStart key inside the $4 body. lambda_5 to
   * lambda_7 pair with $5 to $7 the same way.
   */
  internal val lambda_4: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(-1258089261, false, `ComposableSingletons$AgentsAddKt$4`)
  internal val lambda_5: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(-916402697, false, `ComposableSingletons$AgentsAddKt$5`)
  internal val lambda_6: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(-1896133970, false, `ComposableSingletons$AgentsAddKt$6`)
  internal val lambda_7: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(250432495, false, `ComposableSingletons$AgentsAddKt$7`)
}

/**
 * Row body that draws the back label. It holds no state, so one object serves every call.
 */
internal object `ComposableSingletons$AgentsAddKt$4` : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    rowScope: RowScope,
    composer: Composer,
    changed: Int,
  ) {
    // Skip when nothing changed and the composer allows skipping.
    if ((changed and 0x11) == 16 && composer.skipping) {
      // The body may skip only when bit 0x1 is clear and bit 0x10 is set. With changed = 16, 16
      // and 0x11 gives 16, so a skipping composer jumps to the group end. With changed = 17 the
      // result is 17, and the label is drawn again.
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-1258089261, changed, -1,
            "ai.selrira.chief.places.agents.ComposableSingletons\$AgentsAddKt.lambda-4.<anonymous> (AgentsAdd.kt:528)")
      }
      ButtonText("‹ Back")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}

internal object `ComposableSingletons$AgentsAddKt$5` : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    rowScope: RowScope,
    composer: Composer,
    changed: Int,
  ) {
    if ((changed and 0x11) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-916402697, changed, -1,
            "ai.selrira.chief.places.agents.ComposableSingletons\$AgentsAddKt.lambda-5.<anonymous> (AgentsAdd.kt:545)")
      }
      ButtonText("Allow")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}

internal object `ComposableSingletons$AgentsAddKt$6` : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    rowScope: RowScope,
    composer: Composer,
    changed: Int,
  ) {
    if ((changed and 0x11) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-1896133970, changed, -1,
            "ai.selrira.chief.places.agents.ComposableSingletons\$AgentsAddKt.lambda-6.<anonymous> (AgentsAdd.kt:546)")
      }
      ButtonText("Deny")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}

internal object `ComposableSingletons$AgentsAddKt$7` : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    rowScope: RowScope,
    composer: Composer,
    changed: Int,
  ) {
    if ((changed and 0x11) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(250432495, changed, -1,
            "ai.selrira.chief.places.agents.ComposableSingletons\$AgentsAddKt.lambda-7.<anonymous> (AgentsAdd.kt:547)")
      }
      ButtonText("Limit connections ›")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
