/*
 * Renders the button text for a row by prefixing the agent's title with a fixed word.
 */
package ai.selrira.chief.places.stream

import ai.selrira.chief.client.places.StreamParty
import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** "Only <agent>" button label. */
@Composable
fun RowScope.OnlyAgentLabel(agent: StreamParty) {
    // The title is inserted as is, with no trimming or fallback.
    ButtonText("Only ${agent.title}")
}
