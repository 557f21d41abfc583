/*
 * Shows "Use initials" through ButtonText; callable only with a RowScope receiver.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.AgentPageLambda26() {
    ButtonText("Use initials")
}
