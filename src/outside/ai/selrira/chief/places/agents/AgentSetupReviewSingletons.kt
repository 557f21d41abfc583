/*
 * Holds composable lambdas that each render one fixed button label through ButtonText, so every
 * caller reuses one shared instance.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object AgentSetupReviewSingletons {
  /**
   * Each lambda takes a RowScope receiver to fit a row-shaped content slot, but none of them uses
   * the scope itself.
   */
  val lambda1: @Composable RowScope.() -> Unit = { ButtonText("Refresh review") }

  val lambda2: @Composable RowScope.() -> Unit = { ButtonText("Reason for request") }

  val lambda3: @Composable RowScope.() -> Unit = { ButtonText("Capabilities to reuse") }

  val lambda4: @Composable RowScope.() -> Unit = { ButtonText("Connect accounts") }

  val lambda5: @Composable RowScope.() -> Unit = { ButtonText("Choose folders in browser") }

  val lambda6: @Composable RowScope.() -> Unit = { ButtonText("Choose computer") }

  val lambda7: @Composable RowScope.() -> Unit = { ButtonText("Open conversation with Chief") }

  val lambda8: @Composable RowScope.() -> Unit = { ButtonText("Open first run") }

  val lambda9: @Composable RowScope.() -> Unit = { ButtonText("Open agent") }

  /**
   * The text is a fixed literal, so editing it changes the label everywhere this lambda is used.
   */
  val lambda18: @Composable RowScope.() -> Unit = { ButtonText("Advanced") }
}
