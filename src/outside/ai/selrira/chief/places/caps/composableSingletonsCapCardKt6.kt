/*
 * Holds a row-content lambda that shows the label "Keep it" as a button's content.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

val `composableSingletonsCapCardKt6`: @Composable RowScope.() -> Unit = @Composable {
  ButtonText("Keep it")
}
