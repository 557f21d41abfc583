/*
 * Holds nine shared RowScope composable lambdas for button labels. Each is created once, when the
 * object is initialized, by wrapping the matching ComposableSingletonsKeySettingsKt object.
 * Callers invoke one with a RowScope, the composer and change flags. It returns Any?, although the
 * wrapped objects return Unit.
 */
package ai.selrira.chief.places.keys

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import kotlin.jvm.functions.Function3

internal object ComposableSingletonsKeySettingsKt {
  /**
   * In order from here, the labels are: Rename, Save, Resume reading, Pause reading, Privacy
   * policy, Save notes, Choose members, Save, Done.
   */
  internal val lambda_1: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(
          1786692192, false, ComposableSingletonsKeySettingsKt1)

  /**
   * Renders "Save", just as lambda_8 does. The two are separate instances with their own keys, so
   * choose between them by position, not by label.
   */
  internal val lambda_2: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(
          -843800074, false, ComposableSingletonsKeySettingsKt2)

  internal val lambda_3: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(
          -110779567, false, ComposableSingletonsKeySettingsKt3)

  internal val lambda_4: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(
          -416885094, false, ComposableSingletonsKeySettingsKt4)

  internal val lambda_5: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(
          709313839, false, ComposableSingletonsKeySettingsKt5)

  internal val lambda_6: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(
          -1971715194, false, ComposableSingletonsKeySettingsKt6)

  internal val lambda_7: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(
          664116145, false, ComposableSingletonsKeySettingsKt7)

  internal val lambda_8: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(
          1878218554, false, ComposableSingletonsKeySettingsKt8)

  internal val lambda_9: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(
          -1625532330, false, ComposableSingletonsKeySettingsKt9)
}
