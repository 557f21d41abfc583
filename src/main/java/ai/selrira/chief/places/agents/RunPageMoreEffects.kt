/*
 * Binds a page model and API so that perform runs the model's moreEffects.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi

/** Loads more effects. */
class RunPageMoreEffects(private val model: RunPageModel, private val api: ChiefApi) {
    suspend fun perform() = model.moreEffects(api)
}
