package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.BuilderApi

/** Runs the model's dry run against the api. */
suspend fun dryRunStep(model: CapBuilderModel, api: BuilderApi) = model.dryRun(api)
