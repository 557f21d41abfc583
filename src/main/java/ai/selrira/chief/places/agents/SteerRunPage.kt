package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi

/**
 * Steers the run shown in [model] with [text] through [api].
 */
internal suspend fun steerRunPage(model: RunPageModel, text: String, api: ChiefApi) =
    model.steer(text, api)
