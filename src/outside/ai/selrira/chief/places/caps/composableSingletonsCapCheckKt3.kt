/*
 * Holds a row-content lambda that shows the label "Check it yourself" as button content.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

val `composableSingletonsCapCheckKt3`: @Composable RowScope.() -> Unit = @Composable {
  ButtonText("Check it yourself")
}
