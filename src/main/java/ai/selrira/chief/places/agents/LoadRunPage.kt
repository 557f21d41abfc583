package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi

/** Loads [model] through [api]. */
internal suspend fun loadRunPage(model: RunPageModel, api: ChiefApi) = model.load(api)
