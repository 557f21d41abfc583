/*
 * Turns a proxy off by calling setProxy with the proxy id and false.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.BuilderApi

internal suspend fun CapBuilderModel.turnProxyOff(api: BuilderApi, proxyId: String) {
    setProxy(api, proxyId, false)
}
