package ai.selrira.chief.places.keys

import ai.selrira.chief.client.places.FoundServer

import androidx.compose.runtime.Composable

import kotlinx.coroutines.CoroutineScope

/** A found server shown as a row; tapping it connects to its URL. */
internal class ServerFoundRow(
    private val idle: Boolean,
    private val scope: CoroutineScope,
    private val model: KeysModel,
    private val browser: KeysBrowser,
    private val done: () -> Unit,
) {
    @Composable
    operator fun invoke(found: FoundServer) {
        // idle is fixed per instance; the click connects using this row's URL, title and registry
        // name.
        ServerRow(found, idle, onClick = {
            keyCatalogueConnect(scope, model, done, browser, found.url, found.title, found.registryName)
        })
    }
}
