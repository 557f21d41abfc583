/*
 * Binds a page model and API so that perform runs the model's load.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi

/** Loads the run. */
class RunHeroLoadAction(private val model: RunPageModel, private val api: ChiefApi) {
    suspend fun perform() = model.load(api)
}
