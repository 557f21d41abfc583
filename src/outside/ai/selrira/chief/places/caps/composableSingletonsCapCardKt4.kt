/*
 * Holds a row-content lambda for sharing, with a small share icon placed before the label "Share".
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable

val `composableSingletonsCapCardKt4`: @Composable RowScope.() -> Unit = @Composable {
  // LocalContentColor.current tints the icon with the enclosing button's content color, so icon
  // and label match.
  ChiefIconView(icon = ChiefIcon.SHARE,
      tint = LocalContentColor.current,
      size = Tokens.Size.iconSmall)
  ButtonText("Share")
}
