/*
 * Groups five button contents in one object, each built once and reused wherever it is read. Two
 * put a small icon before a label, one puts a chevron after its label, and the other two are text
 * only.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable

internal object ComposableSingletonsCapsPlace {
  /**
   * The icon's tint comes from LocalContentColor.current, so it follows the content colour of
   * whichever button hosts this lambda. Its size is the shared small icon size from Tokens.
   */
  internal val lambda_1: @Composable RowScope.() -> Unit = {
    ChiefIconView(
      icon = ChiefIcon.PLUS,
      tint = LocalContentColor.current,
      size = Tokens.Size.iconSmall
    )
    ButtonText("Add a cap")
  }

  internal val lambda_2: @Composable RowScope.() -> Unit = {
    ButtonText("Ask Chief")
  }

  internal val lambda_3: @Composable RowScope.() -> Unit = {
    ChiefIconView(
      icon = ChiefIcon.CHAT,
      tint = LocalContentColor.current,
      size = Tokens.Size.iconSmall
    )
    ButtonText("Ask Chief to make it again")
  }

  internal val lambda_4: @Composable RowScope.() -> Unit = {
    ButtonText("Finish on Chief's page")
  }

  /**
   * This is the only field here where the icon follows the text. Unlike the chevron in
   * ComposableSingletonsCapWriterMemory, it is not rotated.
   */
  internal val lambda_5: @Composable RowScope.() -> Unit = {
    ButtonText("Activity")
    ChiefIconView(
      icon = ChiefIcon.CHEVRON,
      tint = LocalContentColor.current,
      size = Tokens.Size.iconSmall
    )
  }
}
