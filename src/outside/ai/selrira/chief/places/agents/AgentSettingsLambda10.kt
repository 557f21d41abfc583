/*
 * Button slot content inside a RowScope that shows the fixed Save label via ButtonText.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val AgentSettingsLambda10: @Composable RowScope.() -> Unit =
{ ButtonText("Save") }
