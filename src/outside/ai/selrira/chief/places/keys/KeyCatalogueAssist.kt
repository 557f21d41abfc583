/*
 * Packages the assist action as a no-argument function object that forwards its captured arguments
 * to keyCatalogueAssist on each call.
 */
package ai.selrira.chief.places.keys

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Runs the assist action with the screen's current state.
 */
internal class KeyCatalogueAssist(
    private val idle: Boolean,
    private val assistantOn: Boolean,
    private val scope: CoroutineScope,
    private val done: () -> Unit,
    private val query: MutableState<String>,
    private val search: MutableState<String>,
    private val open: MutableState<String?>,
    private val model: KeysModel,
) : () -> Unit {
    override fun invoke() {
        // idle and assistantOn are copied when the object is built, so they keep those values; the
        // text states are passed as holders, not values.
        keyCatalogueAssist(idle, assistantOn, scope, done, query, search, open, model)
    }
}
