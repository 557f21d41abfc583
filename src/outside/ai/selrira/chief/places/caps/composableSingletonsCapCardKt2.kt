/*
 * Holds a separate row-content lambda that also shows the label "Revoke" as button content.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

val `composableSingletonsCapCardKt2`: @Composable RowScope.() -> Unit = @Composable {
  ButtonText("Revoke")
}
