/*
 * Saves a computer access choice through page.setup, titled by whether the wanted change is
 * Restricted, and opens any page string that setup returns.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.ComputerAccessChange

internal suspend fun computerAccessPaneLegacySave(
    page: AgentPageModel,
    api: ChiefApi,
    agent: AgentSummary,
    model: AgentsModel,
    wanted: ComputerAccessChange,
    openPage: (String) -> Unit,
) {
    val title = if (wanted is ComputerAccessChange.Restricted) {
        "Only what you give it here"
    } else {
        "Full computer access"
    }
    // The lambda writes wanted into the computerAccess field of whatever setup passes it.
    page.setup(api, agent, model, title) { it.computerAccess = wanted }?.let(openPage)
}
