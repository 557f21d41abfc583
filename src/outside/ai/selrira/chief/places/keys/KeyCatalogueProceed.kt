/*
 * Binds one KeyWay with the screen's scope, state, model, close action and browser into a
 * no-argument function object.
 */
package ai.selrira.chief.places.keys

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Carries on along the chosen [KeyWay].
 */
internal class KeyCatalogueProceed(
    private val way: KeyWay,
    private val scope: CoroutineScope,
    private val state: MutableState<KeyState>,
    private val model: KeysModel,
    private val done: () -> Unit,
    private val browser: KeysBrowser,
) : () -> Unit {
    override fun invoke() {
        // The way is fixed for each instance, so every call reuses it.
        keyCatalogueProceed(way, scope, state, model, done, browser)
    }
}
