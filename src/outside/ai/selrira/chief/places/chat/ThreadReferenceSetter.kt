package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadReference
import androidx.compose.runtime.MutableState

/**
 * Stores the given thread reference as the original one.
 */
class ThreadReferenceSetter(private val original: MutableState<ThreadReference?>) : (ThreadReference) -> Unit {
    override fun invoke(it: ThreadReference) {
        // Each call replaces the stored reference, and null is never written here.
        original.value = it
    }
}
