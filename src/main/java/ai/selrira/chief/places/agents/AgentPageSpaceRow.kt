/*
 * Draws one space the agent belongs to, with its askers as subtitle and its level as value. The
 * row works in one of two ways, chosen by whether a SpacesModel is given. Without one, it has a
 * single danger action that launches a space change in the caller's scope. With one, it has no
 * menu, and a tap stores the space id in editing.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSpace
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.places.spaces.SpacesModel
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.PageRow

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable internal fun AgentPageSpaceRow(space: AgentSpace, spaces: SpacesModel?, free: Boolean, scope: CoroutineScope, page: AgentPageModel, api: ChiefApi, agent: AgentSummary, editing: MutableState<String?>) {
    PageRow(
        title = space.name,
        subtitle = AgentPageWords.askers(space),
        value = AgentPageWords.level(space),
        leading = { Icon(Icons.Outlined.Home, contentDescription = null) },
        hint = "${space.name}: change ${agent.name} there",
        menu = if (spaces == null) {
            // The remove action is shown but disabled while free is false.
            listOf(
                MenuAction("Take it out of ${space.name}", danger = true, enabled = free) {
                    scope.launch { page.agentPageSpaceChange(space, api, agent) }
                },
            )
        } else {
            // With a SpacesModel, changes go through the edit state set by the row tap, so no menu
            // is offered.
            emptyList()
        },
    ) { if (spaces != null) editing.value = space.spaceId }
}
