/*
 * Packages the registry action as a no-argument function object that forwards its captured scope,
 * text states, open holder and model to keyCatalogueRegistry.
 */
package ai.selrira.chief.places.keys

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Runs the registry action with the screen's current state.
 */
internal class KeyCatalogueRegistry(
    private val scope: CoroutineScope,
    private val query: MutableState<String>,
    private val search: MutableState<String>,
    private val open: MutableState<String?>,
    private val model: KeysModel,
) : () -> Unit {
    override fun invoke() {
        // The states are passed as holders, not as copies of their values.
        keyCatalogueRegistry(scope, query, search, open, model)
    }
}
