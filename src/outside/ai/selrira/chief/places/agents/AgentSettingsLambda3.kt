/*
 * Content for a RowScope button slot that shows the fixed label Save using ButtonText.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val AgentSettingsLambda3: @Composable RowScope.() -> Unit =
{ ButtonText("Save") }
