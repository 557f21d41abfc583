/*
 * Supplies the Save label for lambda_4, a separate block from the Save content behind lambda_1.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@JvmField
val ComposableSingletonsAppPage4: @Composable RowScope.() -> Unit = {
    ButtonText("Save")
}
