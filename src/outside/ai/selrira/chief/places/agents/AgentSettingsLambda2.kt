/*
 * Row-scoped button content that shows the fixed label Edit through ButtonText.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val AgentSettingsLambda2: @Composable RowScope.() -> Unit =
{ ButtonText("Edit") }
