/*
 * Holds four shared RowScope composable lambdas. Each is built once by composableLambdaInstance
 * around its matching ComposableSingletonsKeyPartsKt object. Every caller therefore reuses the
 * same instance across compositions instead of creating a new lambda each time.
 */
package ai.selrira.chief.places.keys

import androidx.compose.runtime.Composer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.internal.composableLambdaInstance
import kotlin.jvm.functions.Function3

internal object ComposableSingletonsKeyPartsKt {
  internal val lambda_1: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(
          1032200896, false, ComposableSingletonsKeyPartsKt1)

  internal val lambda_2: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(
          -2071433801, false, ComposableSingletonsKeyPartsKt2)

  internal val lambda_3: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(
          1265377756, false, ComposableSingletonsKeyPartsKt3)

  /**
   * Wraps ComposableSingletonsKeyPartsKt4, which renders the "Open it" button label.
   */
  internal val lambda_4: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(
          298259667, false, ComposableSingletonsKeyPartsKt4)
}
