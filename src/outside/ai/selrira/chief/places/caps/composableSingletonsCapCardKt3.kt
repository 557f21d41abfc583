/*
 * Holds a row-content lambda that shows the label "Stop keeping" inside a button's row.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

val `composableSingletonsCapCardKt3`: @Composable RowScope.() -> Unit = @Composable {
  ButtonText("Stop keeping")
}
