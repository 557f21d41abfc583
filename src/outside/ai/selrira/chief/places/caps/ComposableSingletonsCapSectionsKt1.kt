/*
 * Keeps nine row-scoped button contents for the cap sections: three draw a small icon tinted with
 * the current content color before their label, and the other six draw only a label.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable

/** Button contents used by the cap sections. */
object ComposableSingletonsCapSectionsKt {
  @JvmField
  public var `lambda-1`: @Composable RowScope.() -> Unit = {
      ButtonText("Tell me each time")
  }
  /**
   * LocalContentColor.current reads the color provided where this runs, so the icon follows
   * whatever content color the enclosing component sets.
   */
  @JvmField
  public var `lambda-2`: @Composable RowScope.() -> Unit = {
      ChiefIconView(ChiefIcon.BACK, LocalContentColor.current, Tokens.Size.IconSmall)
      ButtonText("The cap")
  }
  @JvmField
  public var `lambda-3`: @Composable RowScope.() -> Unit = {
      ChiefIconView(ChiefIcon.CHECK, LocalContentColor.current, Tokens.Size.IconSmall)
      ButtonText("Use this change")
  }
  @JvmField
  public var `lambda-4`: @Composable RowScope.() -> Unit = {
      ChiefIconView(ChiefIcon.CLOSE, LocalContentColor.current, Tokens.Size.IconSmall)
      ButtonText("Discard")
  }
  @JvmField
  public var `lambda-5`: @Composable RowScope.() -> Unit = {
      ButtonText("Finish on Chief's page")
  }
  @JvmField
  public var `lambda-6`: @Composable RowScope.() -> Unit = {
      ButtonText("Keep it as it is")
  }
  @JvmField
  public var `lambda-7`: @Composable RowScope.() -> Unit = {
      ButtonText("Stop the link")
  }
  @JvmField
  public var `lambda-8`: @Composable RowScope.() -> Unit = {
      ButtonText("Remove")
  }
  @JvmField
  public var `lambda-9`: @Composable RowScope.() -> Unit = {
      ButtonText("Let in")
  }
}
