package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.ManagedAdvanced
import ai.selrira.chief.client.places.ManagedSetupChange
import androidx.compose.runtime.MutableState

/**
 * Applies the engine picked in the pane through the setup flow. Opens the page the
 * setup hands back, if any, and calls [done] once the outcome notice is good.
 */
suspend fun enginePaneSetup(
  page: AgentPageModel,
  api: ChiefApi,
  agent: AgentSummary,
  agentsModel: AgentsModel,
  openPage: (String) -> Unit,
  done: () -> Unit,
  harness: MutableState<String>,
  modelName: MutableState<String>,
) {
  // The reply names the engine by its service name where one is known.
  val reply =
    if (harness.value.isEmpty()) "It follows its computer's default engine."
    else {
      // A known service name wins; otherwise AgentsWords builds a name from the raw harness value.
      val name = SetupWords.HARNESS_NAMES[harness.value] ?: AgentsWords.harnessName(harness.value)
      // Example: model "x" gives "It runs on Name (x)."; an empty model ends with a plain period.
      val on = if (modelName.value.isNotEmpty()) " (${modelName.value})." else "."
      "It runs on $name$on"
    }
  val opened =
    page.setup(api, agent, agentsModel, reply) { setup: ManagedSetupChange ->
      setup.advanced =
        if (harness.value.isEmpty()) {
          // No specific engine — fall back to the computer's own default.
          ManagedAdvanced(clearsEngine = true)
        } else {
          // An empty model name is sent as null, so only the harness is pinned.
          ManagedAdvanced(
            harness = harness.value,
            model = modelName.value.takeIf { it.isNotEmpty() },
          )
        }
    }
  if (opened != null) openPage(opened)
  // A null notice counts as failure, so done is not called.
  if (page.notice?.ok == true) done()
}
