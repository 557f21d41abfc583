package ai.selrira.chief.places.chat

import androidx.compose.runtime.MutableState

private class ClearProblemAndOpen(private val key: String, private val problemDelegate: MutableState<Any?>, private val openedDelegate: MutableState<Any?>) : Function0<Unit> {
    override fun invoke() {
        problemDelegate.value = null // clear any shown problem before opening the draft
        // The key is fixed per instance, so each handler always opens the same draft.
        openedDelegate.value = key
    }
}
