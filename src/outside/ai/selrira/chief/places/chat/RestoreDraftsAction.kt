/*
 * Stores a draft key, scope, thread, state holders and close callback, so invoking it with no
 * arguments calls restore with them.
 */
package ai.selrira.chief.places.chat

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

private class RestoreDraftsAction(private val key: String, private val scope: CoroutineScope, private val problemDelegate: MutableState<Any?>, private val restoringDelegate: MutableState<Any?>, private val thread: ChatThread, private val close: () -> Unit) : Function0<Unit> {
    override fun invoke() = restore(scope, problemDelegate, restoringDelegate, thread, close, key)
}
