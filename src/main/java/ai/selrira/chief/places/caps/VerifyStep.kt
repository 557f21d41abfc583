package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.BuilderApi

/** Runs the model's verification against the api. */
suspend fun verifyStep(model: CapBuilderModel, api: BuilderApi) = model.verify(api)
