/*
 * Holds a reusable composable row-content lambda that renders the button label "Allow an agent
 * that asked".
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val agentsAddAllowAgent: @Composable RowScope.() -> Unit = {
    ButtonText("Allow an agent that asked")
}
