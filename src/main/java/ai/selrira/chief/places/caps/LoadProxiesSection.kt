/*
 * Loads the proxies section by delegating directly to the model's loadProxies with the API.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.BuilderApi

internal suspend fun CapBuilderModel.loadProxiesSection(api: BuilderApi) {
    loadProxies(api)
}
