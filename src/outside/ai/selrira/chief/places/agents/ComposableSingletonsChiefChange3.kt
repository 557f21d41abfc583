/*
 * Supplies the Remove button label as row-scoped content for a button's RowScope.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@JvmField
val ComposableSingletonsChiefChange3: @Composable RowScope.() -> Unit = {
    ButtonText("Remove")
}
