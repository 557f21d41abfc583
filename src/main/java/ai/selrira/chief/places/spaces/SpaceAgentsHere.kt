/*
 * Two lists of agents in a space share one private renderer: the user's own agents, and the
 * connections, which are agents that are neither a primary identity nor tied to a guest. Each
 * public composable keeps the agent being edited, keyed to the space, and shows EditAgentSheet for
 * it until the sheet's close callback clears it. AgentsHere draws each agent's name and its level
 * here from the model, falling back to its place line. It also shows any level warning and, on the
 * user's own agents, an edit label.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAgent
import ai.selrira.chief.client.places.SpacePeople
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

/** Your own agents in the space, each with its level here; one opens to change it. */
@Composable
fun YourAgentsHere(spaces: SpacesModel, space: String, agents: List<SpaceAgent>) {
    // Keyed by space, so moving to another space drops any open editor.
    var editing by remember(space) { mutableStateOf<SpaceAgent?>(null) }
    AgentsHere(spaces, space, agents, "None of your agents is in this space yet.") { editing = it }
    editing?.let { EditAgentSheet(spaces, space, it) { editing = null } }
}

/** The connections in the space: agents that are not anyone's own agent nor a guest's. */
@Composable
fun Connections(spaces: SpacesModel, space: String, here: SpacePeople, manage: Boolean) {
    var editing by remember(space) { mutableStateOf<SpaceAgent?>(null) }
    // For example, an agent with a guestAgentId is left out even when it is not a primary
    // identity.
    val technical = here.agents.filterNot { it.primaryIdentity || it.guestAgentId != null }
    // A tap opens the editor only when manage is true and the agent is the user's own. Otherwise
    // the tap changes nothing.
    AgentsHere(spaces, space, technical, "No connections in this space.") { agent -> if (manage && agent.yours) editing = agent }
    editing?.let { EditAgentSheet(spaces, space, it) { editing = null } }
}

@Composable
private fun AgentsHere(spaces: SpacesModel, space: String, agents: List<SpaceAgent>, none: String, open: (SpaceAgent) -> Unit) {
    val colors = Chief.colors
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3), modifier = Modifier.padding(bottom = Tokens.Space.s4)) {
        // With an empty list only this line shows, because the forEach below draws nothing.
        if (agents.isEmpty()) ChiefText(none, ChiefType.small, colors.textSecondary)
        // Rows are clickable only for the user's own agents, and only those rows get the edit
        // label. For any other agent, open is never called.
        agents.forEach { agent ->
            AgentRow(
                SpaceWords.agentName(agent),
                spaces.levelHere(space, agent)?.name ?: agent.placeLine,
                agent.levelWarning,
                Modifier.heightIn(min = Tokens.Size.target).clickable(enabled = agent.yours, role = Role.Button) { open(agent) },
            ) { if (agent.yours) AgentLineEditLabel(colors)() }
        }
    }
}
