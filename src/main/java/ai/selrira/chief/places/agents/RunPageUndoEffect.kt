/*
 * Binds one effect with its page model and API so that perform asks the model to undo that effect.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentEffect

/** Undoes one effect. */
class RunPageUndoEffect(private val model: RunPageModel, private val effect: AgentEffect, private val api: ChiefApi) {
    suspend fun perform() = model.undo(effect, api)
}
