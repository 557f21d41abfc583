/*
 * Calls Lead with the WORK icon; takes no parameters or state.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ChiefIcon
import androidx.compose.runtime.Composable

@Composable
internal fun AgentPageLambda28() {
    Lead(ChiefIcon.WORK)
}
