/*
 * Supplies the hero button's text from the open run's words; as a RowScope extension it can only
 * be called with a row receiver.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentRunOpen
import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** The hero button's label. */
class RunHeroButtonLabel(private val open: AgentRunOpen) {
    @Composable
    fun RowScope.Content() {
        ButtonText(open.words)
    }
}
