/*
 * Shows the fixed line "No runs yet"; the Unit argument goes unused.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.CardEmptyLine
import androidx.compose.runtime.Composable

@Composable
internal fun AgentPageLambda32(unit: Unit) {
    CardEmptyLine("No runs yet")
}
