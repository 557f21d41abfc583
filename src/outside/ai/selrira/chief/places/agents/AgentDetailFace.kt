/*
 * Returns a composable that draws an AgentFace from AgentMark.of over the agent's id, name and
 * face, passing me and HeaderFace along.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.theme.AgentFace
import ai.selrira.chief.theme.AgentMark
import ai.selrira.chief.theme.FacePerson
import androidx.compose.runtime.Composable

internal fun agentDetailFace(agent: AgentSummary, me: FacePerson): @Composable () -> Unit = {
    AgentFace(AgentMark.of(false, agent.id, agent.name, agent.face), me, HeaderFace)
}
