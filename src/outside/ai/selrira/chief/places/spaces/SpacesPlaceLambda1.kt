/*
 * Provides the single shared content for the spaces screen's add button, drawing an icon and then
 * a text label inside the caller's row.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$SpacesPlaceKt` {
  // Content of the "Add a space" button: a small plus icon tinted with the current content color.
  val lambda_1: @Composable RowScope.() -> Unit = {
    ChiefIconView(
      ChiefIcon.PLUS,
      LocalContentColor.current,
      Tokens.Size.iconSmall,
    )
    ButtonText("Add a space")
  }
}
