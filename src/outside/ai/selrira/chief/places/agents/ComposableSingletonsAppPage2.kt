/*
 * Supplies the Don't wake it up button label as row-scoped content, wrapped by lambda_2.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@JvmField
val ComposableSingletonsAppPage2: @Composable RowScope.() -> Unit = {
    ButtonText("Don't wake it up")
}
