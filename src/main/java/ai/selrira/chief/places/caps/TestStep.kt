package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.BuilderApi

/** Runs the model's test against the api. */
suspend fun testStep(model: CapBuilderModel, api: BuilderApi) = model.test(api)
