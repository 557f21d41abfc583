/*
 * Saves an agent edit through the page model. It then calls done only if the page's notice
 * afterwards reports success.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentEdit
import ai.selrira.chief.client.places.AgentSummary

suspend fun jobPaneSave(page: AgentPageModel, edit: AgentEdit, api: ChiefApi, agent: AgentSummary, agentsModel: AgentsModel, done: () -> Unit) {
  page.saveSettings(edit, api, agent, agentsModel)
  if (page.notice?.ok == true) done()
}
