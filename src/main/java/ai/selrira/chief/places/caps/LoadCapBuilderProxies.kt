/*
 * Loads the cap builder's proxies, delegating directly to loadProxies with the given API.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.BuilderApi

internal suspend fun CapBuilderModel.loadCapBuilderProxies(api: BuilderApi) {
    loadProxies(api)
}
