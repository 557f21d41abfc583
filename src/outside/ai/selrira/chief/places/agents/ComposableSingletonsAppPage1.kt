/*
 * Supplies the Save button label as row-scoped content, wrapped by
 * ComposableSingletonsAppPage.lambda_1 for reuse.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@JvmField
val ComposableSingletonsAppPage1: @Composable RowScope.() -> Unit = {
    ButtonText("Save")
}
