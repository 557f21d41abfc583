/*
 * Holds a row-content lambda that shows the label "Tighten it so it doesn't" as button content.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

val `composableSingletonsCapCheckKt1`: @Composable RowScope.() -> Unit = @Composable {
  ButtonText("Tighten it so it doesn't")
}
