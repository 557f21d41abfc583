/*
 * Holds the content of a back button: a small chevron in the current content color, rotated 180
 * degrees, followed by the label "Caps".
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate

internal object ComposableSingletonsCapsPlaceKt7 {
  /**
   * The RowScope receiver places the icon and the label side by side, icon first.
   */
  val lambda_7: @Composable RowScope.() -> Unit = {
    // The chevron turned to point back.
    ChiefIconView(
      ChiefIcon.CHEVRON,
      LocalContentColor.current,
      Tokens.Size.IconSmall,
      modifier = Modifier.rotate(180.0F))
    ButtonText("Caps")
  }
}
