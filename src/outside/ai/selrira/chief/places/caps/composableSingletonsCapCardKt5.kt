/*
 * Holds a row-content lambda for opening, with a small link icon placed before the label "Open".
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable

val `composableSingletonsCapCardKt5`: @Composable RowScope.() -> Unit = @Composable {
  // The icon takes the enclosing button's content color, keeping it in step with the text.
  ChiefIconView(icon = ChiefIcon.LINK,
      tint = LocalContentColor.current,
      size = Tokens.Size.iconSmall)
  ButtonText("Open")
}
