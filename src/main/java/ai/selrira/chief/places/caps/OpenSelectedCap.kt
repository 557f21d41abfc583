/*
 * Opens a cap by its id, delegating directly to the model's openCap.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.BuilderApi

internal suspend fun CapBuilderModel.openSelectedCap(api: BuilderApi, capId: String) {
    openCap(api, capId)
}
