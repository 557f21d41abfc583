/*
 * Builds a column with 4dp spacing whose content depends on agent.joined. An agent that has not
 * joined shows only the one-line text. A joined agent also gets a warning badge before that text,
 * and any level or reach note after it.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.SystemAgent
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.FactBadge
import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * The details under a system agent: the agent's line, plus, for joined
 * agents, an "outside control" badge and the agent's level and reach notes.
 */
@Composable
fun SystemAgentDetails(
    agent: SystemAgent,
    outside: String,
    line: String,
    colors: Palette,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The badge comes before the line, so the warning is read first; its explanation is the
        // outside string passed in by the caller.
        if (agent.joined) {
            FactBadge(
                words = "Outside Chief's control",
                warning = true,
                explains = outside,
            )
        }
        // With maxLines = 1, a long line is clipped to a single row.
        ChiefText(
            line,
            style = ChiefType.small,
            color = colors.textSecondary,
            maxLines = 1,
        )
        if (agent.joined) {
            // A null note adds nothing, so a joined agent shows zero, one or both notes.
            agent.levelNote?.let {
                ChiefText(
                    it,
                    style = ChiefType.small,
                    color = colors.textSecondary,
                )
            }
        }
        if (agent.joined) {
            agent.reachNote?.let {
                ChiefText(
                    it,
                    style = ChiefType.small,
                    color = colors.textSecondary,
                )
            }
        }
    }
}
