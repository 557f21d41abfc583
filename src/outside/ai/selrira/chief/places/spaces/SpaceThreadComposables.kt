/*
 * Gathers the thread screen's fixed labels as shared composable values: one progress message and
 * five button labels, each read from the same object instance wherever it is used.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shared composable lambdas for the space thread screen.
internal object `ComposableSingletons$SpaceThreadKt` {
  /**
   * Unlike the rest, this one takes no RowScope receiver, so it can be placed outside a row.
   */
  val lambda_1: @Composable () -> Unit = { ChatProgress("Opening conversation…") }
  val lambda_2: @Composable RowScope.() -> Unit = { ButtonText("Share once") }
  val lambda_3: @Composable RowScope.() -> Unit = { ButtonText("Answer from shared sources") }
  val lambda_4: @Composable RowScope.() -> Unit = { ButtonText("Keep private") }
  val lambda_5: @Composable RowScope.() -> Unit = { ButtonText("Send as your Chief") }
  val lambda_6: @Composable RowScope.() -> Unit = { ButtonText("Discard") }
}
