/*
 * Binds the page model, API and agents model so that perform runs the model's stop with both.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi

/** Stops the run. */
class RunHeroStopAction(private val model: RunPageModel, private val api: ChiefApi, private val agentsModel: AgentsModel) {
    suspend fun perform() = model.stop(api, agentsModel)
}
