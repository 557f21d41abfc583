/*
 * Draws a row whose wrapped note sits beside a link that opens this agent's Activity page. The
 * note takes the width the link leaves, and the link's click lambda is remembered per links and
 * agent.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// The one link from the agent card to the agent's activity.
internal class AgentActivityRow(
    private val palette: Palette,
    private val links: AgentsLinks,
    private val agent: String,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.s3),
        ) {
            // With weight 1f the text fills whatever width the link leaves, and wraps there
            // instead of pushing the link off the row.
            ChiefText(
                "Everything it did on your caps and connections is on your Activity page.",
                style = ChiefType.small,
                color = palette.textSecondary,
                modifier = Modifier.weight(1f),
            )
            // Keyed on links and agent, so the same click lambda is handed over on each
            // recomposition and is rebuilt only when the target agent or the link handler changes.
            AgentsLink("See its activity", open = remember(links, agent) {
                { links.openActivity(agent) }
            })
        }
    }
}
