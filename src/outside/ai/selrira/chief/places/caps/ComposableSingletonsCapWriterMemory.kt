/*
 * Keeps four fixed button contents for the cap writer in one object, so each lambda is created
 * once and reused. Three show a single ButtonText label, and the fourth places a chevron icon
 * before its label.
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

internal object ComposableSingletonsCapWriterMemory {
  internal val lambda_1: @Composable RowScope.() -> Unit = {
    ButtonText("Save")
  }

  internal val lambda_2: @Composable RowScope.() -> Unit = {
    ButtonText("Change")
  }

  internal val lambda_3: @Composable RowScope.() -> Unit = {
    ButtonText("Forget")
  }

  /**
   * The chevron is rotated 180 degrees and tinted with LocalContentColor.current, so it takes
   * whatever content colour the enclosing button provides at that point in composition.
   */
  internal val lambda_4: @Composable RowScope.() -> Unit = {
    ChiefIconView(
      icon = ChiefIcon.CHEVRON,
      tint = LocalContentColor.current,
      size = Tokens.Size.iconSmall,
      modifier = Modifier.rotate(degrees = 180.0f)
    )
    ButtonText("Make a cap")
  }
}
