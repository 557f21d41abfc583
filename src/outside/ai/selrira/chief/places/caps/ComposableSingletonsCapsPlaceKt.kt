/*
 * Wraps each of the seven button-content lambdas, one held per numbered object, in a composable
 * lambda instance that is created once, when this object is first used, and then shared.
 */
package ai.selrira.chief.places.caps

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object ComposableSingletonsCapsPlaceKt {
  /**
   * Each instance takes a fixed integer key, and its false flag leaves it untracked; lambda_6
   * wraps the Unpublish label and lambda_7 wraps the back-to-Caps chevron.
   */
  internal val lambda_1: Function3<Any?, Composer, Int, Any?> =
    composableLambdaInstance(546117636, false, ComposableSingletonsCapsPlaceKt1.lambda_1)

  internal val lambda_2: Function3<Any?, Composer, Int, Any?> =
    composableLambdaInstance(493205893, false, ComposableSingletonsCapsPlaceKt2.lambda_2)

  internal val lambda_3: Function3<Any?, Composer, Int, Any?> =
    composableLambdaInstance(-1028991408, false, ComposableSingletonsCapsPlaceKt3.lambda_3)

  internal val lambda_4: Function3<Any?, Composer, Int, Any?> =
    composableLambdaInstance(591484089, false, ComposableSingletonsCapsPlaceKt4.lambda_4)

  internal val lambda_5: Function3<Any?, Composer, Int, Any?> =
    composableLambdaInstance(6857314, false, ComposableSingletonsCapsPlaceKt5.lambda_5)

  internal val lambda_6: Function3<Any?, Composer, Int, Any?> =
    composableLambdaInstance(-176199673, false, ComposableSingletonsCapsPlaceKt6.lambda_6)

  internal val lambda_7: Function3<Any?, Composer, Int, Any?> =
    composableLambdaInstance(910446082, false, ComposableSingletonsCapsPlaceKt7.lambda_7)
}
