/*
 * Opens a proxy's version in the cap builder, passing openVersion the version's versionId and the
 * proxy's name.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.BuilderApi
import ai.selrira.chief.client.places.ProxyRow

internal suspend fun CapBuilderModel.openProxyVersion(
    api: BuilderApi,
    version: ProxyRow.Version,
    proxy: ProxyRow,
) {
    openVersion(api, version.versionId, proxy.name)
}
