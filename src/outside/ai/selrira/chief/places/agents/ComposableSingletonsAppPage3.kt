/*
 * Supplies the Add a person button label as row-scoped content, wrapped by
 * ComposableSingletonsAppPage.lambda_3.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@JvmField
val ComposableSingletonsAppPage3: @Composable RowScope.() -> Unit = {
    ButtonText("Add a person")
}
