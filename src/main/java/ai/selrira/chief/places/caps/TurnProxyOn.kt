/*
 * Turns a proxy on by calling setProxy with the proxy id and true.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.BuilderApi

internal suspend fun CapBuilderModel.turnProxyOn(api: BuilderApi, proxyId: String) {
    setProxy(api, proxyId, true)
}
