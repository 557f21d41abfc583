/*
 * Holds one handle and, when launched, asks the model to open it.
 */
package ai.selrira.chief.places.memory

import kotlinx.coroutines.CoroutineScope

private class FoundCoroutine(
    private val model: MemoryModel,
    private val handle: String,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.open(handle)
    }
}
