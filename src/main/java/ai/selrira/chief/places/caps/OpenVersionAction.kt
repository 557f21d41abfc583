/*
 * Wraps opening a proxy version as a no-argument callback, so a click can start the suspend
 * openVersion call outside any coroutine.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.BuilderApi
import ai.selrira.chief.client.places.ProxyRow
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * busy is fixed when the action is built, so an instance keeps that value until it is rebuilt.
 */
internal class OpenVersionAction(
    private val busy: Boolean,
    private val model: CapBuilderModel,
    private val api: BuilderApi,
    private val version: ProxyRow.Version,
    private val proxy: ProxyRow,
) : () -> Unit {
    // Does nothing while the builder is busy with another request
    override fun invoke() {
        if (busy) return
        // Each call creates a new MainScope, so openVersion runs on the main dispatcher apart from
        // the caller's scope.
        MainScope().launch { model.openVersion(api, version.versionId, proxy.name) }
    }
}
