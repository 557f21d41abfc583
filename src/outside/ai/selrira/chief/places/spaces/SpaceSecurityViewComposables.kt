/*
 * Holds the security screen's button contents as shared values. Each one is a composable with a
 * RowScope receiver, so it fits a row slot such as a button's content. Every use reads the one
 * instance kept in the object.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shared composable lambdas for the space security screen; the unlabelled ones are defined elsewhere.
internal object `ComposableSingletons$SpaceSecurityViewKt` {
  /**
   * Property numbers do not match the suffixes of the values they point to; lambda_2 reads $4 and
   * lambda_10 reads $2.
   */
  val lambda_1: @Composable RowScope.() -> Unit = `ComposableSingletons$SpaceSecurityViewKt$1`
  val lambda_2: @Composable RowScope.() -> Unit = `ComposableSingletons$SpaceSecurityViewKt$4`
  val lambda_3: @Composable RowScope.() -> Unit = `ComposableSingletons$SpaceSecurityViewKt$5`
  val lambda_4: @Composable RowScope.() -> Unit = `ComposableSingletons$SpaceSecurityViewKt$6`
  val lambda_5: @Composable RowScope.() -> Unit = { ButtonText("Remove") }
  val lambda_6: @Composable RowScope.() -> Unit = { ButtonText("Choose who, and for how long") }
  val lambda_7: @Composable RowScope.() -> Unit = { ButtonText("Use this") }
  val lambda_8: @Composable RowScope.() -> Unit = `ComposableSingletons$SpaceSecurityViewKt$10`
  val lambda_9: @Composable RowScope.() -> Unit = `ComposableSingletons$SpaceSecurityViewKt$11`
  val lambda_10: @Composable RowScope.() -> Unit = `ComposableSingletons$SpaceSecurityViewKt$2`
  val lambda_11: @Composable RowScope.() -> Unit = `ComposableSingletons$SpaceSecurityViewKt$3`
}
