/*
 * Holds a shared row-content lambda that shows the label "Revoke", for a button's RowScope slot.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

val `composableSingletonsCapCardKt1`: @Composable RowScope.() -> Unit = @Composable {
  ButtonText("Revoke")
}
