/*
 * Supplies the Message it button label as row-scoped content for a button's RowScope.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@JvmField
val ComposableSingletonsChiefChange1: @Composable RowScope.() -> Unit = {
    ButtonText("Message it")
}
