/*
 * Submits the cap builder by delegating directly to the model's submit with the API.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.BuilderApi

internal suspend fun CapBuilderModel.submitCapBuilder(api: BuilderApi) {
    submit(api)
}
